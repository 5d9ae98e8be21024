package de.lanrovia.upcast.util;


import java.util.Random;

public class CharExchanger {
	private double dThreshold = 140;

	private double scrambleLevel = 0;

	private Random rnd = null;

	private int scrambleSpawnCount = 0;
	private int[] scrambledLastSpawned = new int[0x80];

	/**
	 * The same seed and the same input sequence give the same output.
	 */
	public CharExchanger(long seed, double scrambleThreshold) {
		dThreshold = scrambleThreshold;
		scrambleLevel = 0;
		rnd = new Random(seed);
		scrambleSpawnCount = 0;
	}

	// "ch" wird scrambled zurückgegeben, wobei sich die Ratio "Eingabe-Ausgabe-
	// Glyphen" zum gleichen Eingabesample in Abhängigkeit von scrambleThreshold
	// verhält
	public int scrambleCDATA(int ch, Enum<?> licState) {
		// Characters pass unchanged only in the FullyLicensed state (of either licence class).
		if (!licState.name().equals("FullyLicensed"))
			return scrambleCDATA(ch);
		else
			return ch;
	}

	public int scrambleCDATA(int ch) {
		int res = ch;
		// Each character adds less than 1. For example, with threshold 140 the character 65 adds
		// up to 65/140, about 0.46. So replacement comes after well over threshold characters.
		scrambleLevel += (rnd.nextDouble() * (ch % dThreshold) / dThreshold);
		scrambleSpawnCount++;
		
		// Arbeite Buffer der Input-Chars stets synchron als kreisförmig auf:
		scrambledLastSpawned[scrambleSpawnCount % 0x80] = ch;

		if (scrambleLevel > dThreshold) {
			// Picks a slot 0..126 of the ring buffer; slot 127 is never chosen.
			res = scrambledLastSpawned[(int) (rnd.nextDouble() * 127)];
			scrambleLevel = 0;
			scrambleSpawnCount = 0;
		}
		return res;
	}
}
