/*
 * Stores a 2D affine transform in a 3x3 array with the translation in the bottom row, so points
 * act as row vectors multiplied on the left. Setters turn NaN into 0, or into 1 for the scale
 * setters, which also map 0 to 1. setA and setD write the same cells as setSx and setSy without
 * that rule. The third column has no setters and keeps 0, 0, 1.
 */
package com.belbelio.streamline.vision;

public class ViTransformationMatrix {

	private double[][] mMatrix = createIdentityMatrix(); // 3x3 identity matrix
	
	
	public ViTransformationMatrix()
	{
		
	}
	
	/**
	 * Going through setSx and setSy turns a scale of 0 into 1 here.
	 */
	public ViTransformationMatrix(double sx, double b, double c, double sy, double tx, double ty)
	{
		setSx(sx);
		setB(b);
		setC(c);
		setSy(sy);
		setTx(tx);
		setTy(ty);
	}
	
	private double[][] createIdentityMatrix() { 
		final double[][] matrix = new double[3][3];
		matrix[0][0] = 1.0; matrix[0][1] = 0.0; matrix[0][2] = 0.0;
		matrix[1][0] = 0.0; matrix[1][1] = 1.0; matrix[1][2] = 0.0;
		matrix[2][0] = 0.0; matrix[2][1] = 0.0; matrix[2][2] = 1.0;
		
		return matrix;
	}
	
	public double a() { return mMatrix[0][0]; }
	public void setA(double a) {
		if (Double.isNaN(a)) {
			a = 0.0;
		}
		
		mMatrix[0][0] = a;
	}
	
	public double sx() { return mMatrix[0][0]; }
	public void setSx(double sx) {
		if (Double.isNaN(sx)) {
			sx = 1.0;
		} else if (sx == 0.0) {
			sx = 1.0;
		}
		
		mMatrix[0][0] = sx;
	}
	
	public double b() { return mMatrix[0][1]; }
	public void setB(double b) {
		if (Double.isNaN(b)) {
			b = 0.0;
		}
		
		mMatrix[0][1] = b;
	}
	
	public double c() { return mMatrix[1][0]; }
	public void setC(double c) {
		if (Double.isNaN(c)) {
			c = 0.0;
		}
		
		mMatrix[1][0] = c;
	}
	
	public double d() { return mMatrix[1][1]; }
	public void setD(double d) {
		if (Double.isNaN(d)) {
			d = 0.0;
		}
		
		mMatrix[1][1] = d;
	}
	
	public double sy() { return mMatrix[1][1]; }
	public void setSy(double sy) {
		if (Double.isNaN(sy)) {
			sy = 1.0;
		} else if (sy == 0.0) {
			sy = 1.0;
		}
		
		mMatrix[1][1] = sy;
	}
	
	public double tx() { return mMatrix[2][0]; }
	public void setTx(double tx) {
		if (Double.isNaN(tx)) {
			tx = 0.0;
		}
		
		mMatrix[2][0] = tx;
	}
	
	public double ty() { return mMatrix[2][1]; }
	public void setTy(double ty) {
		if (Double.isNaN(ty)) {
			ty = 0.0;
		}
		
		mMatrix[2][1] = ty;
	}
	
	public double x() { return mMatrix[0][2]; }
	public double y() { return mMatrix[1][2]; }
	public double z() { return mMatrix[2][2]; }
	
	/**
	 * Computes matrix1 times matrix2. Because x and y are 0 and z is 1, tx reduces to tx1*a2 +
	 * ty1*c2 + tx2. For example, a translation of 5 followed by a scale of 2 gives tx 10, so
	 * matrix1 is applied first.
	 */
	public static ViTransformationMatrix concatenateMatrices(final ViTransformationMatrix matrix1, final ViTransformationMatrix matrix2) {
		final double a = matrix1.a() * matrix2.a() + matrix1.b() * matrix2.c() + matrix1.x() * matrix2.tx();
		final double b = matrix1.a() * matrix2.b() + matrix1.b() * matrix2.d() + matrix1.x() * matrix2.ty();
		final double c = matrix1.c() * matrix2.a() + matrix1.d() * matrix2.c() + matrix1.y() * matrix2.tx();
		final double d = matrix1.c() * matrix2.b() + matrix1.d() * matrix2.d() + matrix1.y() * matrix2.ty();
		final double tx = matrix1.tx() * matrix2.a() + matrix1.ty() * matrix2.c() + matrix1.z() * matrix2.tx();
		final double ty = matrix1.tx() * matrix2.b() + matrix1.ty() * matrix2.d() + matrix1.z() * matrix2.ty();
		
		// a and d are stored through setA and setD, so a product scale of 0 stays 0.
		final ViTransformationMatrix newMatrix = new ViTransformationMatrix(a,b,c,d,tx,ty);
		newMatrix.setA(a);
		newMatrix.setD(d);
		
		return newMatrix;
	}
	
	/**
	 * Modifies and returns the given matrix rather than a copy, moving its translation by (x, y)
	 * measured in its own scaled axes: with sx 2 and tx 0, x 3 gives tx 6.
	 */
	public static ViTransformationMatrix concatenateMatrixByVector(final ViTransformationMatrix matrix, final double x, final double y) {
		matrix.setTx(x * matrix.sx() + y * matrix.c() + matrix.tx());
		matrix.setTy(x * matrix.b() + y * matrix.sy() + matrix.ty());
		
		return matrix;
	}
	
	/**
	 * The constructor maps a zero scale to 1, so setA and setD copy the true diagonal back in
	 * afterwards.
	 */
	@Override
	public final ViTransformationMatrix clone() {
		final ViTransformationMatrix copy = new ViTransformationMatrix(sx(), b(), c(), sy(), tx(), ty());
		copy.setA(a());
		copy.setD(d());
		return copy;
	}
}
