package com.garrarix.jbdb.datatypes;

/**
 * The type of a result column or parameter, as described by the jbdb process. Each kind is coded
 * by its one-letter tag from the wire, so toJbdbType() and the protocol agree.
 */
public abstract class JbdbType {
	private final char _tag;

	/**
	 * Package-private: only the kinds nested here can be types, each with its tag.
	 */
	JbdbType(char tag) {
		_tag = tag;
	}

	/**
	 * The number of elements of an array type, 1 for the others.
	 */
	public int getDepth() {
		return 1;
	}

	/**
	 * The declared length of a string or raw type; 0 where none was declared.
	 */
	public int getMaxLength() {
		return 0;
	}

	/**
	 * The tag widened to int, e.g. 'i' gives 105.
	 */
	public int toJbdbType() {
		return _tag;
	}

	public static class ArrayType extends JbdbType {
		private final JbdbType _elementType;
		private final int _nrElements;

		public ArrayType(JbdbType elementType, int nrElements) {
			super('a');
			_elementType = elementType;
			// The declared element count, e.g. 3 for integer array[3]; getDepth returns it.
			_nrElements = nrElements;
		}

		public int getDepth() {
			return _nrElements;
		}

		/**
		 * An array has its element type's length, e.g. 0 for an integer array.
		 */
		public int getMaxLength() {
			return _elementType.getMaxLength();
		}
	}

	public static class RawType extends JbdbType {
		private final int _length;

		public RawType(int length) {
			super('w');
			_length = length;
		}

		public int getMaxLength() {
			return _length;
		}
	}

	public static class StringType extends JbdbType {
		private final int _length;

		public StringType(int length) {
			super('s');
			_length = length;
		}

		public int getMaxLength() {
			return _length;
		}
	}

	public static class DateType extends JbdbType {
		public static final DateType INSTANCE = new DateType();

		private DateType() {
			super('d');
		}
	}

	public static class IntegerType extends JbdbType {
		public static final IntegerType INSTANCE = new IntegerType();

		private IntegerType() {
			super('i');
		}
	}

	public static class RealType extends JbdbType {
		public static final RealType INSTANCE = new RealType();

		private RealType() {
			super('r');
		}
	}

	public static class TimestampType extends JbdbType {
		public static final TimestampType INSTANCE = new TimestampType();

		private TimestampType() {
			super('u');
		}
	}

	public static class IntervalType extends JbdbType {
		/**
		 * Both share tag 't', so toJbdbType can't tell days from seconds; compare with == instead.
		 */
		public static final IntervalType DAYS = new IntervalType();
		public static final IntervalType SECONDS = new IntervalType();

		private IntervalType() {
			super('t');
		}
	}
}
