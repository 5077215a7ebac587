/*
 * Stand-in for the paediatric MEANS SDK (nl.erasmusmc.pedmeans), which no registry serves. The
 * native pedmeans-bridge hands recordings to the same stand-in analysis as Means, with the
 * paediatric rate limits.
 */
package nl.erasmusmc.pedmeans;

import android.content.Context;

public class PedMeans {

	public static boolean initialize(Context context) {
		return true;
	}
}
