package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Field instruction destination.
 */
public class FieldDestination extends RtfDestination {
	private FieldDest fieldInfo=null;
	
	/**
	* Constructor.
	* @param importer importer this destination works for
	*/
	protected FieldDestination(RtfImporter importer)
	{
		super(importer);
	}
	
	public FieldDestination(RtfImporter importer, FieldDest afieldInfo)
	{
		super(importer);
		fieldInfo = afieldInfo;
	}
	

	/**
	* Token handler method.
	* @param token token to handle
 	* @throws UpcastException
	*/
	@Override
	public boolean handleToken(RtfToken token) throws UpcastException 
	{
		switch ( token.getType() ) 
		{
			/* handle structure tokens */

			case 4:
				/* count braces for group detection */
				groupDepth++;
				break;
							
			case 5:
				/* is this the end of the field instruction block? */
				groupDepth--;
				// The end of the instruction group emits the closing marker and leaves this
				// destination.
				if ( groupDepth < 1 )
					{
    				d_end_marker:
    				writeMarker("<<");
    				/* leave this destination */
    				return false;
					}
				break;

			/* handle control tokens */

			case 113:
				/* field result begins */
				writeMarker(">>");
				// enter field result mode, except for the listed field types
				if (!fieldInfo.getFieldType().equalsIgnoreCase("TOC")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("INDEX")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("HYPERLINK")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMTEXT")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMCHECKBOX")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
					getImporter().enterFieldResult();
				
				/* reset group depth */
				groupDepth= 1;
				if ( fieldInfo != null )
					{ 
					if (!fieldInfo.getFieldType().equalsIgnoreCase("TOC")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("INDEX")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("HYPERLINK")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("FORMTEXT")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("FORMCHECKBOX")&&
					    !fieldInfo.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
						getHandler().handleCommand(11,new Character('\ue001'));
						
					if (fieldInfo.getFieldType().equalsIgnoreCase("INCLUDEPICTURE"))
						{
						// initiate the sub destination
						setSubDestination(new ListLevelDestination(getImporter()));
						// pass the token that opened the destination
						token.setCommandSet("rtf");
						getSubDestination().dispatchToken(token);
						setSubDestination((RtfDestination)null);
						}
					else
						if (fieldInfo.getFieldSeparator()=='\uffff')
							{
							// initiate the sub destination
							setSubDestination(new SectionHandler(getImporter()));
							// pass the token that opened the destination
							token.setCommandSet("rtf");
							getSubDestination().dispatchToken(token);						
							setSubDestination((RtfDestination)null);
							}
						else
							{
							// initiate the unknown catching destination
							setSubDestination(new UnknownDestination(getImporter()));
							// pass the token that opened the destination
							token.setCommandSet("rtf");
							getSubDestination().dispatchToken(token);
							setSubDestination((RtfDestination)null);
							
							int fontId=getImporter().getFontTableNative().indexOf(fieldInfo.getFieldName());
							char fieldChar=fieldInfo.getFieldSeparator();
							
							//  char translation procedure: in case the 'separator' is the illegal default (-1) do nothing
							//  in all other cases do an in-place change of the field char as if it was a regular char in its original font table
							if (fieldChar!=-1)
							{
								// When a charset is found, the separator is translated through the
								// native font table entry with the 1252 translator.
								if ( fontId > 0 )
								{
									FontTableEntry fe = getImporter().getFontTableNative().getEntry(getImporter().getFontTableNative().indexOf(fieldInfo.getFieldName()));
									
									fieldChar=getImporter().getUnicodeTranslator(1252).decodeChar(fe,fieldInfo.getFieldSeparator());
								}
								else
								{
									if ((fieldChar>=32)&&(fieldChar<256))
										fieldChar=(char)(61440+fieldChar); // map into the private use area
								}
							
								// as now, treat as text run
								setStyle(new RtfStyle(getImporter(),getStyle()));
								// A temporary style and group surround the character, so its flags
								// and font apply only to it; restoreStyle and the closing group
								// undo both.
								getHandler().handleCommand(4);
								getStyle().applyControlWord(new RtfToken(161, fieldInfo.getFieldFlags()));
								getStyle().applyControlWord(new RtfToken(139, getImporter().getFontTableNative().indexOf(fieldInfo.getFieldName())));
								// insert the translated character
								getHandler().handleCommand(11,new Character(fieldChar));
								restoreStyle();
								getHandler().handleCommand(5);
							}
							}
					}
				else
					/* must be empty field instruction, generate field element */
					finishEmptyField();

				// This branch also emits the closing marker and leaves the destination as soon as
				// the field result begins, without waiting for a closing brace.
				writeMarker("<<");
				if (!fieldInfo.getFieldType().equalsIgnoreCase("TOC")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("INDEX")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("HYPERLINK")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMTEXT")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMCHECKBOX")&&
				    !fieldInfo.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
					getImporter().exitFieldResult();
				return false;
				
			default:
				/* all plain text is passed to the unknown destination */
				if ( token.isText() )
				{
					setSubDestination(new UnknownDestination(getImporter()));
					return forwardToken(token);
				}
		}
			
		return true;
	}

	/** a field without an instruction: only the placeholder character of its field element is written */
	private void finishEmptyField() throws UpcastException
	{
		getHandler().handleCommand(11,new Character('\ue001'));
	}
}
