/*
 * Turns a shape result into a bordered floater. On token 411 it emits a drawing-image character,
 * swaps in a fresh node context, builds a paragraph style with a white background and black
 * borders merged with the enclosing shape's positioned-box style, and converts the body through an
 * RtfBodyDest between floater open and close commands. Picture helper state and the outer node
 * context are then restored and false is returned. Other destinations go to an UnknownDestination.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

// Description: handles a shape result, emitting it as a bordered floater

public class ShapeHandler extends RtfDestination {

	/**
	 * Constructor for ShapeHandler
	 */
	public ShapeHandler(RtfImporter module) {
		super(module);
	}

	@Override
	public boolean processToken(RtfToken token)
		throws UpcastException {
		switch (token.getId()) {
			case 411 :

				// The shapeType attribute must parse as an integer, or parseInt throws
				// NumberFormatException. Type 75 is skipped whole with no output.
				if (Integer.parseInt(getShapeProperties().getAttribute("shapeType")) == 75) {

					skipToken(token);
					return false;
				}

				// emit the drawing image token...
				getHandler().handleCommand(11, new Character('\ue001'));

				// Saves the current node context and pushes a fresh one so the floater is built
				// apart; the end of this case pops the fresh one and pushes the saved one back.
				RtfSavedState oldNodeContext = getHandler().getContext().pop();
				getHandler().getContext().push(new RtfSavedState(getDomHelper()));

				// change context...
				// and create conversion sub-destination (vBody)...
				level = 1;

				emit(">>");

				RtfStyle style;

				// Paired with restoreState after the body is converted.
				getImporter().rtfPictDestHelper.saveState();

				// ................................
				// kludge for positioned textboxes
				style = new RtfStyle(getImporter());
				style.putString(style.getParagraphProps(), "background-color", "#FFFFFF");
				style.createBorder(100);

				BorderProperties leftProps = style.getBorder(0);
				// Border colours are list-table indexes; findOrAddList adds black once and returns
				// that index for the other sides when RTFColor.equals matches.
				leftProps.setColor(getModule().getListTable().findOrAddList(new RTFColor("#000000")));
				leftProps.setStyle(1);
				// Each side gets style 1 and width 15; left and right padding is 144, top and
				// bottom 72, repeated in the paragraph padding values.
				leftProps.setWidth(15);
				leftProps.setPadding(144);
				style.putInt(style.getParagraphProps(), "padding-left", 144);

				BorderProperties rightProps = style.getBorder(1);
				rightProps.setColor(getModule().getListTable().findOrAddList(new RTFColor("#000000")));
				rightProps.setStyle(1);
				rightProps.setWidth(15);
				rightProps.setPadding(144);
				style.putInt(style.getParagraphProps(), "padding-right", 144);

				BorderProperties topProps = style.getBorder(2);
				topProps.setColor(getModule().getListTable().findOrAddList(new RTFColor("#000000")));
				topProps.setStyle(1);
				topProps.setWidth(15);
				topProps.setPadding(72);
				style.putInt(style.getParagraphProps(), "padding-top", 72);

				BorderProperties bottomProps = style.getBorder(3);
				bottomProps.setColor(getModule().getListTable().findOrAddList(new RTFColor("#000000")));
				bottomProps.setStyle(1);
				bottomProps.setWidth(15);
				bottomProps.setPadding(72);
				style.putInt(style.getParagraphProps(), "padding-bottom", 72);

				style = RtfStyle.mergeCharAndParaProps(style, getPositionedBoxStyle());

				// emit the style change...
				getHandler().handleCommand(42, style);

				// Floater open (22) and close (23) both carry 14.
				getHandler().handleCommand(22, "floater", new Integer(14));

				setChild(new RtfBodyDest(getImporter()));
				// The token is renamed to "rtf" before the body destination receives it.
				token.setWord("rtf");
				getChild().dispatchToken(token);
				setChild(null);

				getHandler().handleCommand(23, new Integer(14));

				getImporter().rtfPictDestHelper.restoreState();

				emit("<<");

				// restore state so it can get closed normally...
				getHandler().getContext().pop();
				getHandler().getContext().push(oldNodeContext);
				return false;

			default :
				if (token.isDestination()) {
					setChild(new UnknownDestination(getImporter()));
					return delegateToken(token);
				}
				return true;

		}

	}

	// ################################
	// ## helper functions
	// ################################

	/**
	 * Style difference for the positioned box of the enclosing shape.
	 *
	 */
	private RtfStyle getPositionedBoxStyle() {
		return getImporter().calcPositionedBoxDiffStyle(
			getShapeProperties().getAttributes());
	}

	/**
	 * Get the enclosing shape destination.
	 *
	 */
	private ShapeDestination2 getShapeProperties() {
		return (ShapeDestination2) findAncestor(ShapeDestination2.class.getName());
	}

}
