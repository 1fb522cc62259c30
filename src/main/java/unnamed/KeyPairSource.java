package unnamed;

/**
 * Derives a pair of keys from the seeds passed to derive; first and second hold the pair so far.
 */
public class KeyPairSource {
	public long first;
	public long second;

	/**
	 * Mixes the seed into the pair and returns the new first key's low bits.
	 */
	public int derive(int seed) {
		// second takes first's value from before this call, so this line must stay ahead of the
		// update of first. Both lines wrap silently on long overflow.
		second = second * 31 + first;
		first = first * 1103515245L + seed + 12345L;
		// Keeps the low 32 bits. From first 0, second 0 and seed 1, second stays 0 and first and
		// the result become 12346.
		return (int) first;
	}
}
