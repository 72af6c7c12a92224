/*
 * Treats int arrays as fixed-capacity unordered sets in which -1979 marks an empty slot. clear
 * fills the array with that marker, insert takes the first free slot, and remove frees the last
 * matching slot. getNth and count walk only occupied slots, so an element's logical position
 * changes as holes open. write stores the occupied values as a count followed by the values; read
 * clears the array and refills it from index 0.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntArrays {
	static final void clear(int[] arr) {
		int len = arr.length;

		for(int i = 0; i < len; ++i) {
			arr[i] = -1979;
		}

	}

	static final int insert(int[] arr, int value) {
		int len = arr.length;

		for(int i = 0; i < len; ++i) {
			if (arr[i] == -1979) {
				arr[i] = value;
				return i;
			}
		}

		// -1 means the array is full, and the value is not stored.
		return -1;
	}

	/**
	 * Each call rescans from the start, so looping over n with this is quadratic in the array
	 * length.
	 */
	static final int getNth(int[] arr, int n) {
		int notEmptyCounter = 0;
		int len = arr.length;

		for(int i = 0; i < len; ++i) {
			if (arr[i] != -1979) {
				if (notEmptyCounter == n) {
					return arr[i];
				}

				++notEmptyCounter;
			}
		}

		return -1979;
	}

	static final void setFirst(int[] arr, int idx, int value) {
		int len = arr.length;

		for(int i = 0; i < len; ++i) {
			if (arr[i] != -1979) {
				arr[i] = value;
				break;
			}
		}

	}

	static final int count(int[] arr) {
		int count = 0;

		for(int value : arr) {
			if (value != -1979) {
				++count;
			}
		}

		return count;
	}

	static final boolean contains(int[] arr, int value) {
		for(int element : arr) {
			if (element == value) {
				return true;
			}
		}

		return false;
	}

	static final void addIfAbsent(int[] arr, int value) {
		if (!contains(arr, value)) {
			insert(arr, value);
		}

	}

	static final void addAll(int[] dst, int[] src) {
		for(int i = 0; i < src.length; ++i) {
			addIfAbsent(dst, src[i]);
		}

	}

	static final void removeAll(int[] dst, int[] src) {
		for(int i = 0; i < src.length; ++i) {
			remove(dst, src[i]);
		}

	}

	static final void printAll(int[] arr) {
		int count = count(arr);
		for(int i = 0; i < count; ++i) {
			System.out.print(getNth(arr, i) + ",");
		}

		System.out.println("");
	}

	/**
	 * Scans from the end and frees only one occurrence, even if the value appears more than once.
	 */
	static final void remove(int[] arr, int value) {
		int i = arr.length - 1;

		while(i >= 0) {
			if (arr[i] != value) {
				--i;
			} else {
				arr[i] = -1979;
				return;
			}
		}

	}

	static final void write(int[] arr, DataOutputStream os) throws IOException {
		int count = count(arr);
		os.writeInt(count);

		for(int i = 0; i < count; ++i) {
			os.writeInt(getNth(arr, i));
		}

	}

	/**
	 * count must not exceed arr.length, or an ArrayIndexOutOfBoundsException is thrown after the
	 * array has already been cleared.
	 */
	static final void read(int[] arr, DataInputStream is) throws IOException {
		int count = is.readInt();
		clear(arr);

		for(int i = 0; i < count; ++i) {
			arr[i] = is.readInt();
		}

	}
}
