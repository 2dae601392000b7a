/*
 * Plays sprite animations that are driven by tables, and draws them on the shared screen graphics.
 * The constructor copies one type's rows from the static tables. advance steps the frame counter
 * through the chosen sequence using the duration stored for each frame. Both draw methods turn the
 * current sequence frame into parts, each an offset from x,y plus a cell. When Camera.active is
 * set, a part goes through Camera.drawClipped only if it fits the visible window; otherwise
 * drawCell cuts the cell from the sprite sheet.
 */
package new_project;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	private Image image;
	
	private int imageIndex;
	
	/**
	 * Width and height pairs per cell, read only by drawCell when imageIndex is 1.
	 */
	private int cellSizes[] = {12, 19, 11, 15};
	
	/**
	 * One row per sequence frame, with four bytes per part: signed X offset, signed Y offset,
	 * unsigned cell index, and a fourth byte that no method here reads.
	 */
	private byte[][] partData;
	
	/**
	 * Two bytes per sequence frame: the duration in the low seven bits, then the unsigned part
	 * count.
	 */
	private byte[] timeline;
	
	/**
	 * One row per animation: the first byte is the frame count, and the rest are sequence frame
	 * indices into timeline and partData.
	 */
	private byte[][] sequences;
	
	/**
	 * Position inside the current sequence, mapped to a timeline index by getSequenceFrame.
	 */
	private short frame;
	
	private byte frameTick;
	
	private byte frameDuration;
	
	int x, y;
	
	int animation;
	
	int firstNumber;
	
	private static byte[] firstNumbers = {
		1, 9, 0, 0, 0, 66
	};
	
	private static byte[][] timelines = {
		{1, 1, -127, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}, null, null, {1, 1, 1, 1}
	};
	
	private static byte[][][] partOffsets = {
{{-2, -2, 0, 0},{-2, -2, 1, 0},{-2, -2, 2, 0}},{{-2, -2, 0, 0},{-2, -2, 1, 0},{-2, -2, 2, 0},{-2, -2, 3, 0},{-2, -2, 4, 0},{-2, -2, 5, 0},{-2, -2, 6, 0}},{{-2, -2, 0, 0},{-4, -4, 1, 0},{-3, -3, 2,
		0},{-2, -2, 3, 0}},null,null,{{-5, -8, 0, 0},{-6, -6, 1, 0}}};
	
	private static byte[][][] sequenceTable = {
		{{2, 1, 0}, {1, 2}, {1, 0}}, {{2, 4, 5}, {1, 6}, {1, 0}, {1, 1}, {1, 2}, {1, 3}}, {{2, 0, 0}, {1, 3}, {1, 0}, {1, 2}, {1, 1}}, null, null, {{1, 0}, {1, 1}}
	};
	
	/**
	 * Types 3 and 4 have null tables, so they cannot be advanced or drawn. The imageIndex argument picks
	 * both the cell layout and the image. Position stays 0,0 until setPosition.
	 */
	public Animation(int typeIndex, int x, int imageIndex)
	{
		this.firstNumber = firstNumbers[typeIndex];
		this.partData = partOffsets[typeIndex];
		this.timeline = timelines[typeIndex];
		this.sequences = sequenceTable[typeIndex];
		this.imageIndex = imageIndex;
		this.image = GameCanvas.ballImages[imageIndex];
		frame = 0;
		frameTick = 0;
		animation = 0;
		
		// Starting at 1 means the first advance call moves straight from frame 0 to frame 1.
		frameDuration = 1;
	}
	
	public final void advance()
	{
		
		frameTick++;
		// With a duration of 3, the frame moves on every third call.
		if (frameTick >= frameDuration) {
			frameTick = 0;
			frame++;
			if (frame >= getSequenceLength(animation)) {
				frame = 0;
			}
		}
		int frameIndex = getSequenceFrame(animation, frame);
		// The duration is reloaded for the frame now showing, so it applies from the next call;
		// the mask drops the top bit, so a stored -127 gives 1.
		frameDuration = (byte) (timeline[frameIndex << 1] & 127);
	}
	
	public final void setAnimation(int animation)
	{
		this.animation = animation;
		// frameDuration is not reset, so the first advance after a switch still uses the previous
		// frame's duration.
		frame = 0;
		frameTick = 0;
	}
	
	public final void setPosition(int x, int y)
	{
		// The short cast wraps values outside -32768 to 32767 before they are stored.
		this.x = (short) x;
		this.y = (short) y;
	}
	
	public final boolean isLastFrame()
	{
		if (frame == getSequenceLength(animation) - 1) return true;
		else return false;
	}
	
	public static final void drawBar(int barWidth, int x, int y, Graphics g)
	{
		// The clip keeps only the left barWidth pixels of the 8-row strip; anchor 20 is TOP|LEFT.
		g.setClip(x, 307, barWidth, 8);
		g.drawImage(GameCanvas.powerImages[3], x, 307, 20);
	}
	
	public final void drawPartsSmall()
	{
		int sequenceFrame = getSequenceFrame(this.animation, this.frame);
		int count = getPartCount(sequenceFrame);
		for (int i = 0; i < count; i++) {
			int offsetX = getPartX(sequenceFrame, i);
			int cell = getPartCell(sequenceFrame, i);
			int offsetY = getPartY(sequenceFrame, i);
			if (Camera.active) {
				int posX = Camera.toScreenX(this.x + offsetX);
				int posY = Camera.toScreenY(this.y + offsetY);
				
				// visible window around the camera centre, clamped at the map edges
				int leftExtent, rightExtent;
				// With viewWidth 176 and centerX-tableOffsetX at 30, leftExtent is 30 and rightExtent is 146, so
				// the window is still 176 wide.
				if (Camera.centerX-GameCanvas.tableOffsetX < Camera.viewWidth / 2 ) {
					leftExtent = Camera.centerX-GameCanvas.tableOffsetX;
					rightExtent = Camera.viewWidth - (Camera.centerX-GameCanvas.tableOffsetX);
				}
				else if (Camera.rightEdge - Camera.centerX < Camera.viewWidth / 2) {
					leftExtent = Camera.viewWidth -(Camera.rightEdge - Camera.centerX);
					rightExtent = Camera.rightEdge - Camera.centerX;
				} else {
					leftExtent = Camera.viewWidth / 2;
					rightExtent = Camera.viewWidth / 2;
				}
				
				int topExtent, bottomExtent;
				// The same clamp applies vertically: with viewHeight 200 and bottomEdge-centerY at
				// 40, topExtent is 160 and bottomExtent is 40.
				if (Camera.centerY < Camera.viewHeight / 2) {
					topExtent = Camera.centerY;
					bottomExtent = Camera.viewHeight- Camera.centerY;
				}
				else if (Camera.bottomEdge - Camera.centerY < Camera.viewHeight / 2) {
					topExtent = Camera.viewHeight - (Camera.bottomEdge - Camera.centerY);
					bottomExtent = Camera.bottomEdge - Camera.centerY;
				}
				else {
					topExtent = Camera.viewHeight / 2;
					bottomExtent = Camera.viewHeight / 2;
				}
				
				// A part is drawn only if its whole 10-pixel square fits the window, so partly
				// visible parts are skipped; this path passes imageIndex - 3 rather than the
				// part's cell.
				if (posX >= (Camera.centerX - leftExtent) && (posX +10) <= (Camera.centerX + rightExtent) && posY >= (Camera.centerY -topExtent) && (posY+10) <= (Camera.centerY + bottomExtent)) {
					Camera.drawClipped(GameCanvas.screenGraphics, imageIndex - 3, posX, posY, 10);
				}
			} else drawCell(cell, Camera.toScreenX(this.x + offsetX), Camera.toScreenY(this.y + getPartY(sequenceFrame, i)));
		}
	}
	
	public final void drawPartsLarge()
	{
		int sequenceFrame = getSequenceFrame(this.animation, this.frame);
		int count = getPartCount(sequenceFrame);
		for (int i = 0; i < count; i++) {
			int offsetX = getPartX(sequenceFrame, i);
			int cell = getPartCell(sequenceFrame, i);
			int offsetY = getPartY(sequenceFrame, i);
			if (Camera.active) {
				int posX = Camera.toScreenXWide(this.x + offsetX);
				int posY = Camera.toScreenYWide(this.y + offsetY);
				
				// The integer maths runs left to right, so tableOffsetX 53 shifts the window by
				// 106*132/53 = 264.
				int x1 = Camera.centerX + (GameCanvas.tableOffsetX <<1) * 132/53  - Camera.viewWidth / 2;
				int x2 = Camera.centerX + (GameCanvas.tableOffsetX <<1) * 132/53  + Camera.viewWidth / 2;
				int y1 = Camera.centerY - Camera.viewHeight / 2;
				int y2 = Camera.centerY + Camera.viewHeight / 2;
				
				// Parts here are 22 pixels square, and this window is not clamped at map edges; a
				// part crossing any edge is logged, not drawn.
				if (posX >= x1 && (posX +22) <= x2 && posY >= y1 && (posY+22) <= y2) {
					Camera.drawClipped(GameCanvas.screenGraphics, imageIndex - 3, posX, posY, 22);
				} else {
					System.out.println("              out side x:"+posX+" small y :"+posY +" cx1: " +x1 +" cx2: " +x2 +" cy1:  "+y1+"cy2: "+y2);
				}
			} else drawCell(cell, Camera.toScreenXWide(this.x + offsetX), Camera.toScreenYWide(this.y + getPartY(sequenceFrame, i)));
		}
	}
	
	/**
	 * Cells sit row-major in the sheet. For imageIndex 1 the sizes come from cellSizes pairs, valid only
	 * for indices 0 and 1; all other kinds use 11x11. A 44-wide sheet of 11x11 cells has 4
	 * columns, so index 5 sits at 11,11.
	 */
	private void drawCell(int index, int x, int y)
	{
		int cellWidth = 11;
		int cellHeight = 11;
		if (imageIndex == 1) {
			cellWidth = cellSizes[index << 1];
			cellHeight = cellSizes[(index << 1) + 1];
		}
		// Columns come from the sheet width, so any leftover width narrower than a cell is never
		// used.
		int columns = image.getWidth() / cellWidth;
		int cellX = index % columns * cellWidth;
		int cellY = index / columns * cellHeight;
		GameCanvas.screenGraphics.setClip(x, y, cellWidth, cellHeight);
		// Drawing the whole sheet, shifted back by the cell origin under the clip, shows just that
		// cell at x,y; anchor 0 means top-left.
		GameCanvas.screenGraphics.drawImage(this.image, x - cellX, y - cellY, 0);
		
	}
	
	private int getSequenceFrame(int animation, int frame)
	{
		// The +1 skips the length byte, and the mask reads the byte as 0 to 255.
		return sequences[animation][frame + 1] & 255;
	}
	
	private int getPartCount(int frameIndex)
	{
		return timeline[(frameIndex << 1) + 1] & 255;
	}
	
	private int getSequenceLength(int animation)
	{
		return sequences[animation][0] & 255;
	}
	
	private int getPartX(int frameIndex, int part)
	{
		// Each part takes four bytes, so part 2 starts at byte 8.
		return partData[frameIndex][part << 2];
	}
	
	private int getPartY(int frameIndex, int part)
	{
		return partData[frameIndex][(part << 2) + 1];
	}
	
	private int getPartCell(int frameIndex, int part)
	{
		return partData[frameIndex][(part << 2) + 2] & 255;
	}
}
