package unnamed;

// Fixed-point numbers in an int: 16 integer bits and 16 fraction bits
public final class Fixed {
    private static final int SHIFT = 16;
    private static final double ONE = 1 << SHIFT;

    public static int fromInt(int n) {
        return n << SHIFT;
    }

    /**
     * Rounds towards minus infinity, so -0.5 gives -1.
     */
    public static int toInt(int f) {
        return f >> SHIFT;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int subtract(int a, int b) {
        return a - b;
    }

    // Products and quotients go through long: speeds reach 400 and positions 648.
    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * "0.9" gives 0.9 in fixed point.
     */
    public static int parse(String text) {
        return (int) (Double.parseDouble(text) * ONE);
    }

    // Angles are in radians, in fixed point.
    public static int sin(int angle) {
        return (int) (Math.sin(angle / ONE) * ONE);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / ONE) * ONE);
    }
}
