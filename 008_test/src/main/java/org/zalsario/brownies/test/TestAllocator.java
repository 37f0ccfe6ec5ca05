/*
 * Simulates memory churn for tests. Each alloc creates a block of byte arrays stamped with an
 * increasing age, and release drops blocks older than gcCycleAge. It can keep some arrays of each
 * dropped block reachable in leakedChunks to mimic a leak. allocated, released and getUsed track
 * nominal byte totals.
 */
package org.zalsario.brownies.test;

import ch.qos.logback.classic.Logger;

import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.logback.LogbackTools;

public class TestAllocator {

	static final Logger LOG = LogbackTools.getLogger();

	static class Chunk {
		int startAge;
		IList<Object> chunks;

		Chunk(int size, int numChunks, int startAge) {
			this.startAge = startAge;

			// Integer division: size 1000 with 3 chunks gives three 333-byte arrays, while alloc
			// still counts the full 1000.
			int chunkSize = size / numChunks;
			this.chunks = new GapList<>(numChunks);
			for (int i = 0; i < numChunks; i++) {
				byte[] data = new byte[chunkSize];
				this.chunks.add(data);
			}
		}

		void release(int numLeakedChunks) {
			// Keeps the first numLeakedChunks arrays and nulls the rest, so only those stay
			// reachable.
			for (int i = numLeakedChunks; i < this.chunks.size(); i++) {
				this.chunks.set(i, null);
			}
		}
	}

	int size;
	int numChunks;
	int gcCycleAge;
	int numLeakedChunks;

	int age;
	IList<Chunk> activeChunks;
	IList<Chunk> leakedChunks;

	int allocated;
	int released;

	public TestAllocator(int size, int numChunks, int gcCycleAge, int numLeakedChunks) {
		this.size = size;
		this.numChunks = numChunks;
		this.gcCycleAge = gcCycleAge;
		this.numLeakedChunks = numLeakedChunks;
		this.activeChunks = GapList.create();
		this.leakedChunks = GapList.create();
	}

	public void cycle() {
		alloc();
		release();
	}

	public void alloc() {
		LOG.debug("allocating memory with age {}", this.age);
		Chunk chunk = new Chunk(this.size, this.numChunks, this.age);
		this.activeChunks.addLast(chunk);
		this.allocated += this.size;
		this.age++;
	}

	public void release() {
		while (true) {
			Chunk chunk = this.activeChunks.peekFirst();
			// Keeps the gcCycleAge newest blocks. With gcCycleAge 2 and age 4 the limit is 1, so
			// blocks aged 0 and 1 go while 2 and 3 stay.
			int releaseBeforeAge = this.age - this.gcCycleAge - 1;
			if ((chunk == null) || (chunk.startAge > releaseBeforeAge)) {
				break;
			}

			LOG.debug("releasing memory with age before {}", releaseBeforeAge);
			this.activeChunks.removeFirst();
			int leaked = 0;
			if (this.numLeakedChunks > 0) {
				chunk.release(this.numLeakedChunks);
				this.leakedChunks.add(chunk);
				// With size 1000, 4 chunks and 1 leaked chunk, 250 bytes stay reachable and
				// released grows by 750.
				leaked = this.numLeakedChunks * (this.size / this.numChunks);
			}
			this.released += this.size - leaked;
		}
	}

	public int getAllocated() {
		return this.allocated;
	}

	public int getReleased() {
		return this.released;
	}

	/**
	 * Return total used (allocated - released) memory.
	 */
	public int getUsed() {
		return this.allocated - this.released;
	}

}
