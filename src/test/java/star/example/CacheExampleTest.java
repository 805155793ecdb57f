/*
 * Runs CacheExample.main with standard output captured and checks that each part printed its
 * expected line, so it needs the Redis that CacheExample points at.
 */
package star.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CacheExampleTest {

	@Test
	public void exampleRunsEachPart() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			CacheExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("CachesService read back: hello"));
		assertTrue(text, text.contains("CacheLock loads first\nCacheLock gives [first, 5]\nCacheLock gives again [first, 5]\n"));
		assertTrue(text, text.contains("DistributionRedisLock second take: null\nDistributionRedisLock released: true"));
		assertTrue(text, text.contains("ShardedRedissonLocker lock held: true"));
	}
}
