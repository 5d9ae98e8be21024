/*
 * A tracked-change record holding a source id, author initials and name, an integer DTTM date-time
 * and a sequence number. Only the sequence can change after construction. One constructor converts
 * an RFC date string to DTTM through Utility, and the other takes an already converted value,
 * which is the one copy uses so the conversion is not repeated.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Utility;

public class Revision{

    private String sourceId;
    private String initials;
    private String author;
    private int    dttm;
    private long   sequence=0;
    
	public Revision(String xsourceId,String xinitials,String xauthor,String xdttm,long xsequence){
        sourceId=xsourceId;
        initials=xinitials;
        author=xauthor;
        dttm=Utility.makeDTTMFromRFCDate(xdttm);
        sequence=xsequence;
    }
	
	/**
	 * Creates a revision from an already converted DTTM value.
	 */
	public Revision(String xsourceId,String xinitials,String xauthor,int xdttm,long xsequence){
        sourceId=xsourceId;
        initials=xinitials;
        author=xauthor;
        dttm=xdttm;
        sequence=xsequence;
	}
    
	/**
	 * Copy method
	 */
	public Revision copy(){
		return new Revision(getSourceId(),getInitials(),getAuthor(),getDttm(),getSequence());
    }
	
	public final String getSourceId(){
		return sourceId;
	}
	
	public final String getInitials(){
		return initials;
	}
	
	public final int getDttm(){
		return dttm;
	}
	
	public final String getAuthor(){
		return author;
	}
	
	/**
	 * A null, empty or whitespace-only author becomes the literal none. Any other name is returned
	 * untrimmed.
	 */
	public final String getAuthorOrNone(){
		return author==null || author.trim().length()==0 ? "none" : author;
	}	
	
	public final long getSequence(){
		return sequence;
	}

	public final void setSequence(long seq){
		sequence=seq;
	}    
    
	@Override
	public String toString(){
		// Only author and sequence are printed. For example, author X with sequence 4 gives X:4,
		// and a null author gives null:4.
		return author+":"+sequence;
	}
}
