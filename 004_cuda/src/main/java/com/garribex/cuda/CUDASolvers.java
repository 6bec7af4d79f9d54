package com.garribex.cuda;

import java.io.IOException;

public class CUDASolvers {

	public static boolean initialize() {
		boolean ok = false;
	
		while (true) {
	
			try {
				String os = System.getProperty("os.name");
				if( os.contains("Windows") ) {
					NativeUtils.loadLibraryFromJar("/native/cudasolvers.dll");
				}
				else {
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}

			CUDASolvers cudasolver = new CUDASolvers();
			if (!cudasolver.CUDACapable())
				break;

			useCUDA = true;
			ok = true;

			break;
		}
	
		return ok;
	}

	public static boolean useCUDA = false;

	public native int getCUDARuntimeVersion();

	public native int getCUDADriverVersion();

	public native boolean CUDACapable();

	/*
		Let A be an m x n matrix
		Let b be an m x 1 column vector
		Let x be n x 1 colum vector such that x minimizes ||A * x - b||^2
		A = Q * R = Qtilde * Rtilde
	*/
	public native float[] solveCholeskyXY(
		int Asizes[], int Arows[], float Avalues[], int n, int m,			// Q is known

		float PX[], float PY[],		// P matrix, which is m x (n + 1). Sized divisible by 32 with zeros in last rows and columns.
		
		int LRows[], int LColumns[], float LValues[], int l, int k,			// L matrix, which is lower triangular and used as is (rows have only 3-4 non-zero elements)
		// QTilde and Rtilde are not used directly
		float betaX[], float betaY[]		// output			
		);
	
}
