/*
 * Systematic Reed-Solomon encoding in place. The data stays in the first positions of the array,
 * and the remainder of data·x^ecBytes divided by the generator of degree ecBytes fills the last
 * ecBytes positions. Generator polynomials are cached by degree and extended only when a larger
 * degree is asked for.
 */
package reedsolomon;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Implements Reed-Solomon enconding, as the name implies.</p>
 */
public final class ReedSolomonEncoder {

  private final GaloisField field;
  /**
   * Index equals degree; index 0 is the constant polynomial 1, added by the constructor.
   */
  private final List generators;

  public ReedSolomonEncoder(GaloisField field) {
    this.field = field;
    this.generators = new ArrayList();
    generators.add(new GfPolynomial(field, new int[] { 1 }));
  }

  private GfPolynomial buildGenerator(int degree) {
    if (degree >= generators.size()) {
      GfPolynomial lastGenerator = (GfPolynomial) generators.get(generators.size() - 1);
      // Each missing degree d is built from degree d-1 by multiplying by the linear factor with
      // coefficients {1, field.exp(d - 1 + generatorBase)}, and every step is cached.
      for (int d = generators.size(); d <= degree; d++) {
        GfPolynomial nextGenerator = lastGenerator.multiply(
            new GfPolynomial(field, new int[] { 1, field.exp(d - 1 + field.getGeneratorBase()) }));
        generators.add(nextGenerator);
        lastGenerator = nextGenerator;
      }
    }
    return (GfPolynomial) generators.get(degree);
  }

  /**
   * <p>Encode a byte array into Reed-Solomon encoded bytes with a specified error correction number of bytes</p>
   */
  public void encode(int[] toEncode, int ecBytes) {
    if (ecBytes == 0) {
      throw new IllegalArgumentException("No error correction bytes");
    }
    int dataBytes = toEncode.length - ecBytes;
    if (dataBytes <= 0) {
      throw new IllegalArgumentException("No data bytes provided");
    }
    GfPolynomial generator = buildGenerator(ecBytes);
    int[] infoCoefficients = new int[dataBytes];
    System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes);
    GfPolynomial info = new GfPolynomial(field, infoCoefficients);
    // Shifting by x^ecBytes leaves ecBytes zero low-order slots, which the remainder will fill.
    info = info.multiplyByMonomial(ecBytes, 1);
    GfPolynomial[] results = info.divide(generator);
    GfPolynomial remainder = results[1];
    int[] coefficients = remainder.getCoefficients();
    // The remainder loses its leading zeros, so it can be shorter than ecBytes. With length 10 and
    // ecBytes 4, a two-coefficient remainder leaves zeros at indices 6 and 7 and its values at 8
    // and 9.
    int numZeroCoeffs = ecBytes - coefficients.length;
    for (int i = 0; i < numZeroCoeffs; i++) {
      toEncode[dataBytes + i] = 0;
    }
    System.arraycopy(coefficients, 0, toEncode, dataBytes + numZeroCoeffs, coefficients.length);
  }

}
