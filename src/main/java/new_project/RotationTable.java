/*
 * Builds a 176 by 176 pixel buffer holding a rotated copy of a source int image, sampling with
 * 16.16 fixed-point coordinates centred on the source. rotateImage walks each output row from a
 * start point and steps along it by the given sin and cos. It copies the source pixel where the
 * point lands inside the image and leaves 0 elsewhere.
 */
package new_project;

public final class RotationTable
{
	private static int cursor;
	
	static
	{
		// sine table, built but never stored
		int[] data = new int[] {
	0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 
	83, 87, 91, 95, 99, 103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 
	149, 153, 156, 160, 163, 167, 170, 173, 177, 180, 183, 186, 189, 192, 195, 198, 
	200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231, 232, 234, 
	236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 
	253, 254, 254, 254, 254, 254, 255, 254, 254, 254, 254, 254, 253, 253, 252, 
	251, 251, 250, 249, 248, 247, 246, 245, 243, 242, 241, 239, 238, 236, 234, 
	232, 231, 229, 227, 225, 223, 220, 218, 216, 213, 211, 208, 206, 203, 200, 
	198, 195, 192, 189, 186, 183, 180, 177, 173, 170, 167, 163, 160, 156, 153, 
	149, 146, 142, 138, 135, 131, 127, 123, 119, 115, 111, 107, 103, 99, 95, 
	91, 87, 83, 78, 74, 70, 65, 61, 57, 53, 48, 44, 39, 35, 31, 
	26, 22, 17, 13, 8, 4, 0, -4, -8, -13, -17, -22, -26, -31, 
	-35, -39, -44, -48, -53, -57, -61, -65, -70, -74, -78, -83, -87, -91, -95, 
	-99, -103, -107, -111, -115, -119, -123, -127, -131, -135, -138, -142, -146, -149, -153, 
	-156, -160, -163, -167, -170, -173, -177, -180, -183, -186, -189, -192, -195, -198, -200, 
	-203, -206, -208, -211, -213, -216, -218, -220, -223, -225, -227, -229, -231, -232, -234, 
	-236, -238, -239, -241, -242, -243, -245, -246, -247, -248, -249, -250, -251, -251, -252, 
	-253, -253, -254, -254, -254, -254, -254, -255, -254, -254, -254, -254, -254, 
	-253, -253, -252, -251, -251, -250, -249, -248, -247, -246, -245, -243, -242, 
	-241, -239, -238, -236, -234, -232, -231, -229, -227, -225, -223, -220, -218, 
	-216, -213, -211, -208, -206, -203, -200, -198, -195, -192, -189, -186, -183, 
	-180, -177, -173, -170, -167, -163, -160, -156, -153, -149, -146, -142, -138, 
	-135, -131, -127, -123, -119, -115, -111, -107, -103, -99, -95, -91, -87, 
	-83, -78, -74, -70, -65, -61, -57, -53, -48, -44, -39, -35, -31, 
	-26, -22, -17, -13, -8, -4
		};
		cursor = 0;
	}

	public static int[] rotateImage(int[] image, int width, int height, int sin, int cos)
	{
		int i = 0;
		int j = 0;
		int pixel = 0;
		// progress: the step reached, reported on error
		int srcIndex = 0;
		int progress = 0;
		// The output size is fixed at 176 by 176, whatever width and height are passed.
		int rotated[] = new int[176 * 176];
		try {
		for (i = 0; i < rotated.length; i++) rotated[i] = 0;
		int widthFixed, heightFixed, srcX, srcY;
		// Shifting by 16 puts the image size in 16.16 fixed point, so sin and cos must use the
		// same scale for the bounds test to match.
		widthFixed = width << 16;
		heightFixed = height << 16;
		
		for (i = 0; i < 176; i++) {
			// Worked through with sin 0 and cos 65536: row i starts at source x -88.0 and y i-88,
			// and each step adds 1.0 to x, so a 176 by 176 source is copied unchanged.
			srcX = - 88 * cos +  (i - 88) * sin ;
			srcY = 88 * sin +  (i - 88) * cos ;
			for (j = 0; j < 176; j++) {
		 		if (srcX >= -widthFixed / 2 && srcX < widthFixed / 2 && srcY >= -heightFixed/2 && srcY < heightFixed/2) {
		 			// Adding the half size moves the centred coordinate to a 0-based one before
		 			// the shift drops the fraction.
		 			srcIndex = ((srcY + heightFixed / 2) >> 16) * width + ((srcX + widthFixed / 2) >> 16);
		 			if (srcIndex < 0)
		 				srcIndex = -srcIndex;
		 			pixel = image[srcIndex];
		 			progress = 2;
		 			rotated[i * 176 + j] = pixel;
		 			progress = 3;
				}		 
		 
				srcX += cos;
				srcY -= sin;
			}
		}}
		 catch (Exception ex)
		 {
			 // On any exception the partly filled buffer is still returned, and the printed values
			 // show where the loop stopped.
			 System.out.println(""+ex + "Error "+progress+" i: "+i+" j: "+j+" k: "+srcIndex+" temp: "+pixel+" angle: ");
		 }
		return rotated;
	}
}
