/*
 * Names a fixed set of colour filters, each pairing a display label with a float array of
 * coefficients. Callers read the arrays through getMatrixTab; nothing here applies them to pixels.
 * getMatrices builds a fresh list of every constant in declaration order.
 */
package com.quarera.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Describing the available color matrices.
 *
 */
public enum COLOR_MATRIX
{
	/**
	 * Ones on the diagonal and zeros elsewhere.
	 */
	ORIGINAL("Original", new float[]{
		1, 0, 0, 0, 0,
		0, 1, 0, 0, 0,
		0, 0, 1, 0, 0,
		0, 0, 0, 1, 0,
		0, 0, 0, 0, 1
	}),

	/**
	 * The following constants each list four rows of five values, written one row per source line.
	 */
	CAROLINHA("Carolinha", new float[]{
		1.062f, 0.180f, 0.018f, 0.0f, 51.870f,
		0.054f, 1.188f, 0.018f, 0.0f, 51.870f,
		0.054f, 0.180f, 1.026f, 0.0f, 51.870f,
		0.000f, 0.000f, 0.000f, 1.0f, 0.000f
	}),
	MARGARITA("Margarita", new float[]{
	    0.820f, -0.015f, -0.001f, 0.000f, 55.230f,
	   -0.005f,  0.718f, -0.001f, 0.000f, 55.230f,
	   -0.005f, -0.015f,  0.457f, 0.000f, 55.230f,
				0, 0, 0, 1, 0
	}),
	ANDALUSIA("Andalusia", new float[]{
		 0.393f, 0.769f, 0.189f, 0, 0,
		 0.349f, 0.686f, 0.168f, 0, 0,
		 0.272f, 0.534f, 0.131f, 0, 0,
		 0, 0, 0, 1, 0
	}),
	NIXON("Nixon", new float[]{
		 2.169f, -0.680f, -0.0685f, 0, -21.210f,
		-0.203f,  1.691f, -0.0685f, 0, -21.210f,
		-0.203f, -0.680f,  2.303f,  0, -21.210f,
		 0.000f,  0.000f,  0.000f,  1,   0.000f
	}),
	/**
	 * All three of the first rows are identical here; WHITE_LADY and PINA_COLADA follow the same
	 * pattern with their own values.
	 */
	FRENCH_75("French 75", new float[]{
		  0.299f,   0.587f,   0.114f,   0.0f, 0,
		  0.299f,   0.587f,   0.114f,   0.0f, 0,
		  0.299f,   0.587f,   0.114f,   0.0f, 0,
				 0,        0,       0, 1,   0
	}),
	WHITE_LADY("White Lady", new float[]{
		  0.029f,   0.118f,   1.279f,   0.0f, -21.820f,
		  0.029f,   0.118f,   1.279f,   0.0f, -21.820f,
		  0.029f,   0.118f,   1.279f,   0.0f, -21.820f,
				 0,        0,       0, 1,   0
	}),
	PINA_COLADA("Pina Colada", new float[]{
		  0.087f,   0.354f,   3.837f,   0.0f, -222.460f,
		  0.087f,   0.354f,   3.837f,   0.0f, -222.460f,
		  0.087f,   0.354f,   3.837f,   0.0f, -222.460f,
				 0,        0,       0, 1,   0
	}),
	MOJITO("Mojito", new float[]{
	   0.9f,   0, 0, 0.1f, 0,
	     0,   2, 0, 0, -20,
	     0,   0, 0, 0.6f, 0,
	     0,   0, 0, 1, 0
	}),
	/**
	 * The label holds a non-ASCII letter, as does DAIQUIRI's, so the source must be compiled with
	 * a matching encoding.
	 */
	CURACAO("Curaçao", new float[]{
	   0.5f, 0.0f, 0.0f, 0.1f, 0.0f,
	   0.0f, 1.5f, 0.0f, 0.0f, 0.0f,
	   0.0f, 0.0f, 2.5f, 0.0f, -10,
	   0.0f, 0.0f, 0.0f, 1.0f, 0.0f
	}),
	CUBA_LIBRE("Cuba Libre", new float[]{
	   1.f, 0.0f, 0.0f, 0.0f, 0.0f,
	   0.0f, 0.7f, 0.0f, 0.0f, 0.0f,
	   0.0f, 0.0f, 0.2f, 0.35f, 0.0f,
	   0.0f, 0.0f, 0.0f, 1.0f, 0.0f
	}),
	BLUE_LAGOON("Blue Lagoon", new float[]{
		1.344f, -0.814f, -0.082f, 0.0f, 52.58f,
		0.182f, 1.287f, -0.082f, 0.0f, 52.58f,
		0.182f, -0.814f, 1.952f, 0.0f, 52.58f,
		0.000f, 0.0f, 0.000f, 1.0f, 0.00f
	}),
	DAIQUIRI("Daïquiri", new float[]{
		1.586f, -0.112f, -0.011f, -0.004f, 13.61f,
		-0.056f, 0.873f, -0.011f, -0.004f, 13.61f,
		-0.056f, -0.112f, 0.974f, -0.004f, 13.61f,
		0.000f, 0.0f, 0.000f, 1.0f, 0.00f
	}),
	BLOODY_MARY("Bloody Mary", new float[]{
		2.574f, -0.858f, -0.086f, -0.029f, 10.00f,
		-0.426f, 0.942f, -0.086f, -0.029f, 10.00f,
		-0.426f, -0.858f, 1.714f, 0.571f, 10.00f,
		0.000f, 0.0f, 0.000f, 1.0f, 0.00f
	}),
	SUNRISE("Sunrise", new float[]{
		1.580f, -0.786f, -0.024f, 1.028f, -37.795f,
		-0.187f, 1.423f, -0.024f, 0.144f, -37.795f,
		-0.187f, -0.786f, 0.639f, -0.298f, -37.795f,
		0.000f, 0.000f, 0.000f, 1.000f, 0.000f
	}),
	BROOKLYN("Brooklyn", new float[]{
		1.126f, 0.252f, -0.096f, 0f, 42.420f,
		0.089500f, 1.2870f, 0.061f, 0f, 3.560f,
		0.249f, -0.0550f, 1.3380f, 0f, 9.550f,
		0.000f, 0.000f, 0.000f, 1.000f, 0.000f
	});

	private final String   simpleName;
	/**
	 * Held by reference; getMatrixTab hands out this same array.
	 */
	private final float[]  matrixTab;

	private COLOR_MATRIX(String simpleName, float[] matrixTab)
	{
		this.simpleName = simpleName;
		// Stored without a copy, so the array literal above is the one shared instance.
		this.matrixTab = matrixTab;
	}

	/**
	 * @return the simpleName of the color matrix
	 */
	public String getSimpleName()
	{
		return this.simpleName;
	}

	/**
	 * @return the matrixTab
	 */
	public float[] getMatrixTab()
	{
		// Returns the shared array itself; writing into it changes the constant for every later
		// caller.
		return this.matrixTab;
	}

	/**
	 * To get the list of available COLOR_MATRIX
	 * @return List of available color matrix
	 */
	public static List<COLOR_MATRIX> getMatrices()
	{
		// A new ArrayList per call, so callers may sort or trim it without affecting the enum; the
		// constants and their arrays are still shared.
		List<COLOR_MATRIX> matrices = new ArrayList<COLOR_MATRIX>();
		// values() returns constants in declaration order, so ORIGINAL comes first and BROOKLYN
		// last.
		for (COLOR_MATRIX m : COLOR_MATRIX.values())
		{
			matrices.add(m);
		}

		return matrices;
	}

}
