package de.lanrovia.upcast.rtf;

import java.util.BitSet;
import java.util.HashMap;

/**
 * One token of an RTF stream as RtfTokenizer reads it: a group start (id 4), a group end (id 5),
 * a character in the code page of the current font (id 3, the word "C"), a Unicode character
 * (id 6, the word "onlyUnicode"), the marker \* (id 50, the word "Asterisk") or a control
 * word with its optional parameter. Control words
 * are known by the numeric id that the destinations switch on; a word that has no id gets 0.
 * A token whose word starts a destination (\fonttbl, \pict, ...) opens its own group: the
 * group start in front of it is folded into it.
 */
public class RtfToken {

  /**
   * Control words and their ids; a trailing '*' marks a word that starts a destination.
   */
  private static final String kWords =
      "C=3 {=4 }=5 onlyUnicode=6 Asterisk=50 "
      // document and destinations
      + "rtf=100* fonttbl=101* colortbl=102* stylesheet=103* info=104* title=105* author=106* "
      + "operator=107* footnote=108* header=109* footer=110* field=111* fldinst=112* fldrslt=113* "
      + "pict=115* creatim=172* revtim=178* company=184* listtable=252* listoverridetable=253* "
      + "panose=286* shp=300* shprslt=318* shpgrp=319* shpinst=320* sp=321* sn=322* sv=323* "
      + "leveltext=328* levelnumbers=329* listlevel=333* listname=334* revtbl=339* "
      + "bkmkstart=340* bkmkend=341* xe=344* txe=345* annotation=357* ud=390* upr=391* "
      + "subject=392* manager=393* category=394* keywords=395* comment=396* doccomm=397* "
      + "hlinkbase=398* shppict=403* nonshppict=404* picprop=410* shptxt=411* do=412* "
      + "object=413* objclass=414* objdata=415* lfolevel=624* listoverride=628* nesttableprops=633* list=325* "
      + "headerl=635* headerr=636* footerl=637* footerr=638* buptim=642* docvar=644* "
      + "headerf=646* formfield=650* footerf=654* printim=655* tc=657* userprops=661* "
      + "tcn=666* ffname=675* ffdeftext=676* ffformat=678* ffhelptext=679* ffstattext=680* "
      + "ffl=681* template=796* "
      // paragraphs, characters and special characters
      + "par=116 plain=117 sub=118 super=119 intbl=120 cell=121 row=122 b=123 i=124 s=125 "
      + "ul=126 ulw=127 chftn=128 page=129 rdblquote=130 ansi=133 ansicpg=134 uc=135 deff=136 "
      + "pgnstart=137 f=139 froman=140 fcharset=141 fprq=142 cf=144 uld=145 uldb=146 "
      + "uldash=147 uldashd=148 uldashdd=149 ulth=150 ulwave=151 strike=152 striked1=153 "
      + "shad=154 outl=155 embo=156 impr=157 scaps=158 caps=159 v=160 fs=161 red=162 "
      + "green=163 blue=164 nowidctlpar=165 widctlpar=166 lang=168 sbasedon=170 additive=171 "
      + "yr=173 mo=174 dy=175 hr=176 min=177 edmins=180 nofpages=181 nofwords=182 "
      + "nofchars=183 nofcharsws=185 paperw=187 paperh=188 margl=189 margr=190 margt=191 "
      + "margb=192 gutter=193 titlepg=194 sectd=204 cs=222 pard=224 deleted=227 dn=228 "
      + "nosupersub=229 expnd=230 ulnone=232 up=233 cb=234 rtlch=235 ltrch=236 cchs=237 "
      + "expndtw=238 bullet=239 endash=240 emdash=241 lquote=242 rquote=243 ldblquote=244 "
      + "u=245 ds=246 mac=247 pc=248 pca=249 sect=250 trowd=251 ilvl=254 pnlvl=255 ql=257 "
      + "qr=258 qj=259 qc=260 fi=261 li=262 ri=263 sb=264 sa=265 sl=266 slmult=267 rtlpar=268 "
      + "ltrpar=269 ab=272 ai=273 acaps=274 ascaps=275 aul=276 auld=277 aulw=278 aulnone=279 "
      + "auldb=280 astrike=281 af=282 afs=283 acf=284 fnil=287 fswiss=288 fmodern=289 "
      + "fscript=290 fdecor=291 ftech=292 fbidi=293 fbias=294 cpg=295 levelnfc=326 "
      + "leveljc=327 levelfollow=330 levellegal=331 levelnorestart=332 listid=335 "
      + "listtemplateid=336 listsimple=337 listhybrid=338 tab=355 line=356 brdrt=359 "
      + "brdrb=360 brdrl=361 brdrr=362 box=363 brdrth=364 brdrs=365 brdrdb=366 brdrsh=367 "
      + "brdrdot=368 brdrdash=369 brdrhair=370 brdrinset=371 brdrdashsm=372 brdrdashd=373 "
      + "brdrdashdd=374 brdroutset=375 brdrtriple=376 brdrtnthsg=377 brdrthtnsg=378 "
      + "brdrtnthtnsg=379 brdrtnthmg=380 brdrthtnmg=381 brdrtnthtnmg=382 brdrtnthlg=383 "
      + "brdrthtnlg=384 brdrtnthtnlg=385 brdrwavy=386 brdrwavydb=387 brdrdashdotstr=388 "
      + "brsp=389 emfblip=400 pngblip=401 jpegblip=402 macpict=405 wmetafile=407 ls=600 "
      + "cellx=500 listtext=114* pntext=132* clbrdrb=601 clbrdrt=602 clbrdrl=603 clbrdrr=604 clshdng=605 clvertalt=618 "
      + "clvertalc=619 clvertalb=620 clcbpat=621 clcfpat=622 trleft=629 itap=630 "
      + "nestcell=631 nestrow=632 outlinelevel=658 trhdr=669 fftype=670 ffprot=671 "
      + "fftypetxt=672 ffhaslistbox=673 ffmaxlen=674 ffdefres=677 ffres=682 emspace=683 "
      + "enspace=684 qmspace=685 picw=700 picwgoal=701 pich=702 pichgoal=703 "
      + "picscalex=704 picscaley=705 trgaph=708 trbrdrt=717 trbrdrb=718 trbrdrl=719 "
      + "trbrdrr=720 trbrdrh=721 trbrdrv=722 brdrnil=723 brdrw=727 brdrcf=728 chbrdr=731 "
      + "keep=732 keepn=733 pagebb=734 cbpat=750 chcbpat=751 revised=757 revauth=758 "
      + "listoverridecount=625 listoverridestartat=626 listoverrideformat=627 levelstartat=665 sec=399 revdttm=759 revauthdel=762 revdttmdel=763 tx=765 brdrnone=766 trql=777 trqc=778 "
      + "trqr=779 shading=781 cfpat=782 lin=783 rin=784 tqr=785 tqc=786 tqdec=787 "
      + "tldot=788 tlhyph=789 tlul=790 tlth=791 tleq=792 tlmdot=793 tb=794 trrh=803 "
      + "striked=806 highlight=834 ulc=869 ulthd=870 ulthdash=871 ulthdashd=872 ulhair=873 "
      + "ulthdashdd=874 ulldash=875 ulhwave=876 ululdbwave=877 trautofit=976 pgbrdrt=987 "
      + "pgbrdrr=988 pgbrdrb=989 pgbrdrl=990 pgbrdropt=991 zwnj=996 zwj=997 zwnbo=998 "
      + "zwbo=999 rtlmark=1000 ltrmark=1001 ts=1066 colsx=208 cols=219 colno=835 colsr=836 "
      + "linebetcol=837 colw=838 "
      // objects
      + "objname=839* objemb=841 objlink=842 objautlink=843 objsub=844 objpub=845 objicemb=846 "
      + "objhtml=847 objocx=848 linkself=849 objlock=850 objupdate=851 rsltmerge=852 rsltrtf=853 "
      + "rslttxt=854 rsltpict=855 rsltbmp=856 rslthtml=857 objsetsize=858 objalign=859 "
      + "objtransy=860 objh=861 objw=862 objcropt=863 objcropb=864 objcropl=865 objcropr=866 "
      + "objscalex=867 objscaley=868";

  private static final HashMap kIds = new HashMap();
  private static final String[] kNames = new String[1100];
  private static final BitSet kDestinations = new BitSet();

  static {
    String[] entries = kWords.split(" ");
    for (int i = 0; i < entries.length; i++) {
      String entry = entries[i];
      int eq = entry.lastIndexOf('=');
      String word = entry.substring(0, eq);
      String num = entry.substring(eq + 1);
      if (num.endsWith("*")) {
        num = num.substring(0, num.length() - 1);
        kDestinations.set(Integer.parseInt(num));
      }
      int id = Integer.parseInt(num);
      kIds.put(word, new Integer(id));
      kNames[id] = word;
    }
  }

  private int id = 0;
  private int value = 0;
  private int charCode = 0;
  private int extra = 0;
  private String word = null;
  private String text = null;
  private boolean destination = false;
  private boolean valid = true;

  public RtfToken() {
  }

  public RtfToken(int id, int value) {
    setId(id);
    this.value = value;
    this.charCode = value;
  }

  public RtfToken(int id, int value, int extra) {
    this(id, value);
    this.extra = extra;
  }

  /**
   * Returns the id of a control word, 0 for a word without one.
   */
  public static int lookup(String word) {
    Integer id = (Integer) kIds.get(word);
    return id == null ? 0 : id.intValue();
  }

  /**
   * Sets the id; the destination flag follows the id.
   */
  public void setId(int id) {
    this.id = id;
    this.destination = kDestinations.get(id);
    if (word == null && id > 0 && id < kNames.length) {
      word = kNames[id];
    }
  }

  public int getId() {
    return id;
  }

  public int getType() {
    return id;
  }

  public int getCode() {
    return id;
  }

  public int getCommand() {
    return id;
  }

  /**
   * Sets the control word, and the id and destination flag that belong to it.
   */
  public void setWord(String word) {
    this.word = word;
    this.id = lookup(word);
    this.destination = kDestinations.get(id);
  }

  public void setDomain(String word) {
    setWord(word);
  }

  public void setSource(String word) {
    setWord(word);
  }

  public void setCommandSet(String word) {
    setWord(word);
  }

  public void setKeyword(String word) {
    setWord(word);
  }

  public String getWord() {
    return word;
  }

  public String getName() {
    return word;
  }

  public String getText() {
    return text != null ? text : word;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getRaw() {
    return getText();
  }

  public int getValue() {
    return value;
  }

  public int getParam() {
    return value;
  }

  public int getParameter() {
    return value;
  }

  public int getArgument() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  /**
   * The character code as read, before any code page translation changed the value.
   */
  public int getCharCode() {
    return charCode;
  }

  public int getChar() {
    return charCode;
  }

  public void setCharCode(int charCode) {
    this.charCode = charCode;
  }

  public int getExtra() {
    return extra;
  }

  /**
   * True when this token opens its own group (a destination word, or a word flagged so).
   */
  public boolean isDestination() {
    return destination;
  }

  public boolean isControl() {
    return destination;
  }

  public boolean isControlWord() {
    return destination;
  }

  public void setReprocess(boolean destination) {
    this.destination = destination;
  }

  public boolean isText() {
    return id == 3 || id == 6;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  /**
   * Marks a control word that follows the marker \* (id 50): it starts a destination that may be
   * skipped when it is not known.
   */
  public void setForceTextDomain(boolean force) {
    if (force && id != 3 && id != 4 && id != 5 && id != 6) {
      destination = true;
    }
  }

  // further names for the id, the value, the word and the destination flag

  public int getControlWord() {
    return id;
  }

  public int getControlCode() {
    return id;
  }

  public int getMajor() {
    return id;
  }

  public int getTokenId() {
    return id;
  }

  public int getTokenType() {
    return id;
  }

  public int getControlWordValue() {
    return value;
  }

  public int getOriginalControlWordValue() {
    return charCode;
  }

  public String getControlWordString() {
    return word;
  }

  public void setControlWord(String word) {
    setWord(word);
  }

  public void setControlName(String word) {
    setWord(word);
  }

  public boolean getIsDestination() {
    return destination;
  }

  public boolean opensGroup() {
    return destination;
  }

  public boolean isDestinationToken() {
    return destination;
  }

  public void setIsDestination(boolean destination) {
    this.destination = destination;
  }

  public void setOpensGroup(boolean destination) {
    this.destination = destination;
  }

  public void setGroupStart(boolean destination) {
    this.destination = destination;
  }

  public void setDestination(boolean destination) {
    this.destination = destination;
  }

  public String toString() {
    return "RtfToken[" + id + (word != null ? " \\" + word : "") + " " + value
        + (destination ? " dest" : "") + "]";
  }
}
