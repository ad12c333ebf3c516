package reedsolomon;

/**
 * The Galois field GF(size) of GfPolynomial and ReedSolomonEncoder: exp/log tables built from a
 * primitive polynomial (for example 0x011D with size 256), and generatorBase, the exponent of the
 * first generator root.
 */
public final class GaloisField {
  private final int[] expTable;
  private final int[] logTable;
  private final GfPolynomial zero;
  private final int size;
  private final int generatorBase;

  public GaloisField(int primitive, int size, int generatorBase) {
    this.size = size;
    this.generatorBase = generatorBase;
    expTable = new int[size];
    logTable = new int[size];
    int x = 1;
    for (int i = 0; i < size; i++) {
      expTable[i] = x;
      x <<= 1;
      if (x >= size) {
        x ^= primitive;
        x &= size - 1;
      }
    }
    for (int i = 0; i < size - 1; i++) {
      logTable[expTable[i]] = i;
    }
    zero = new GfPolynomial(this, new int[]{0});
  }

  GfPolynomial getZero() {
    return zero;
  }

  /** coefficient * x^degree */
  GfPolynomial buildMonomial(int degree, int coefficient) {
    if (degree < 0) {
      throw new IllegalArgumentException();
    }
    if (coefficient == 0) {
      return zero;
    }
    int[] coefficients = new int[degree + 1];
    coefficients[0] = coefficient;
    return new GfPolynomial(this, coefficients);
  }

  /** Addition and subtraction are both XOR in GF(2^n). */
  static int addOrSubtract(int a, int b) {
    return a ^ b;
  }

  int exp(int a) {
    return expTable[a];
  }

  int log(int a) {
    if (a == 0) {
      throw new IllegalArgumentException();
    }
    return logTable[a];
  }

  int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    return expTable[size - logTable[a] - 1];
  }

  int multiply(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    return expTable[(logTable[a] + logTable[b]) % (size - 1)];
  }

  int getGeneratorBase() {
    return generatorBase;
  }
}
