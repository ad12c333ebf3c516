/*
 * Polynomial arithmetic over a Galois field, with coefficients stored highest power first. Leading
 * zeros are stripped, so the zero polynomial is {0} and the degree is always length minus one.
 * Addition, multiplication, scalar and monomial products and long division each return a new
 * polynomial. divide is built from the others: it cancels the leading term again and again with
 * multiplyByMonomial and addOrSubtract. Element arithmetic is delegated to the field, and any
 * two-polynomial operation demands equal fields.
 */
package reedsolomon;

/**
 * <p>Represents a polynomial whose coefficients are elements of a Galois Field.
 * Instances of this class are immutable.</p>
 */
final class GfPolynomial {

  private final GaloisField field;
  private final int[] coefficients;

  /**
   * @param field the {@link GaloisField} instance representing the field to use
   * to perform computations
   * @param coefficients coefficients as ints representing elements of GF(size), arranged
   * from most significant (highest-power term) coefficient to least significant;
   * leading zero coefficients are stripped
   * @throws IllegalArgumentException if coefficients is empty
   */
  GfPolynomial(GaloisField field, int[] coefficients) {
    if (coefficients.length == 0) {
      throw new IllegalArgumentException();
    }
    this.field = field;
    int coefficientsLength = coefficients.length;
    // Strips leading zeros, for example {0, 0, 3, 5} becomes {3, 5} and {0, 0} becomes {0}. This
    // keeps isZero and getDegree correct.
    if (coefficientsLength > 1 && coefficients[0] == 0) {
      // Leading term must be non-zero for anything except the constant polynomial "0"
      int firstNonZero = 1;
      while (firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0) {
        firstNonZero++;
      }
      if (firstNonZero == coefficientsLength) {
        this.coefficients = new int[]{0};
      } else {
        this.coefficients = new int[coefficientsLength - firstNonZero];
        System.arraycopy(coefficients,
                         firstNonZero,
                         this.coefficients,
                         0,
                         this.coefficients.length);
      }
    } else {
      // The caller's array is stored as given when nothing is stripped, so it must not be changed
      // afterwards.
      this.coefficients = coefficients;
    }
  }

  int[] getCoefficients() {
    return coefficients;
  }

  /**
   * @return degree of this polynomial
   */
  int getDegree() {
    return coefficients.length - 1;
  }

  /**
   * @return true iff this polynomial is the monomial "0"
   */
  boolean isZero() {
    // Relies on the stripping rule: only the constant zero polynomial can have a zero first
    // coefficient.
    return coefficients[0] == 0;
  }

  /**
   * @return coefficient of x^degree term in this polynomial
   */
  int getCoefficient(int degree) {
    // Index counts from the end: for {3, 5}, getCoefficient(0) is 5 and getCoefficient(1) is 3.
    return coefficients[coefficients.length - 1 - degree];
  }

  /**
   * @return evaluation of this polynomial at a given point
   */
  int evaluateAt(int a) {
    if (a == 0) {
      // Just return the x^0 coefficient
      return getCoefficient(0);
    }
    if (a == 1) {
      // Just the sum of the coefficients
      int result = 0;
      for (int coefficient : coefficients) {
        result = GaloisField.addOrSubtract(result, coefficient);
      }
      return result;
    }
    // Horner's rule: for {3, 5, 7} it computes ((3·a) + 5)·a + 7 with field multiplication and
    // addition.
    int result = coefficients[0];
    int size = coefficients.length;
    for (int i = 1; i < size; i++) {
      result = GaloisField.addOrSubtract(field.multiply(a, result), coefficients[i]);
    }
    return result;
  }

  GfPolynomial addOrSubtract(GfPolynomial other) {
    if (!field.equals(other.field)) {
      throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
    }
    // A zero operand lets the other polynomial be returned unchanged, with no new allocation.
    if (isZero()) {
      return other;
    }
    if (other.isZero()) {
      return this;
    }

    int[] smallerCoefficients = this.coefficients;
    int[] largerCoefficients = other.coefficients;
    if (smallerCoefficients.length > largerCoefficients.length) {
      int[] temp = smallerCoefficients;
      smallerCoefficients = largerCoefficients;
      largerCoefficients = temp;
    }
    int[] sumDiff = new int[largerCoefficients.length];
    int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
    // Copy high-order terms only found in higher-degree polynomial's copy their value through
    System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);
    for (int i = lengthDiff; i < largerCoefficients.length; i++) {
      sumDiff[i] = GaloisField.addOrSubtract(smallerCoefficients[i - lengthDiff], largerCoefficients[i]);
    }

    // If the leading terms cancel, the constructor strips them and the degree drops.
    return new GfPolynomial(field, sumDiff);
  }

  GfPolynomial multiply(GfPolynomial other) {
    if (!field.equals(other.field)) {
      throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
    }
    if (isZero() || other.isZero()) {
      return field.getZero();
    }
    int[] aCoefficients = this.coefficients;
    int aLength = aCoefficients.length;
    int[] bCoefficients = other.coefficients;
    int bLength = bCoefficients.length;
    // Degrees add, so lengths m and n give m + n - 1 coefficients. Each pair i, j adds into slot i
    // + j.
    int[] product = new int[aLength + bLength - 1];
    for (int i = 0; i < aLength; i++) {
      int aCoeff = aCoefficients[i];
      for (int j = 0; j < bLength; j++) {
        product[i + j] = GaloisField.addOrSubtract(product[i + j],
                                        field.multiply(aCoeff, bCoefficients[j]));
      }
    }
    return new GfPolynomial(field, product);
  }

  GfPolynomial multiplyScalar(int scalar) {
    if (scalar == 0) {
      return field.getZero();
    }
    if (scalar == 1) {
      return this;
    }
    int size = coefficients.length;
    int[] product = new int[size];
    for (int i = 0; i < size; i++) {
      product[i] = field.multiply(coefficients[i], scalar);
    }
    return new GfPolynomial(field, product);
  }

  GfPolynomial multiplyByMonomial(int degree, int coefficient) {
    if (degree < 0) {
      throw new IllegalArgumentException();
    }
    if (coefficient == 0) {
      return field.getZero();
    }
    int size = coefficients.length;
    // The extra trailing zeros multiply by x^degree: {3, 5} with degree 2 and coefficient c gives
    // {3c, 5c, 0, 0}.
    int[] product = new int[size + degree];
    for (int i = 0; i < size; i++) {
      product[i] = field.multiply(coefficients[i], coefficient);
    }
    return new GfPolynomial(field, product);
  }

  GfPolynomial[] divide(GfPolynomial other) {
    if (!field.equals(other.field)) {
      throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
    }
    if (other.isZero()) {
      throw new IllegalArgumentException("Divide by 0");
    }

    GfPolynomial quotient = field.getZero();
    GfPolynomial remainder = this;

    int denominatorLeadingTerm = other.getCoefficient(other.getDegree());
    // The divisor's leading coefficient is inverted once, and each step multiplies by it instead
    // of dividing.
    int inverseDenominatorLeadingTerm = field.inverse(denominatorLeadingTerm);

    // Each pass subtracts scale·x^diff·other, which cancels the remainder's current leading term.
    // Stripping then lowers its degree, so the loop ends once the remainder is zero or of lower
    // degree than the divisor.
    while (remainder.getDegree() >= other.getDegree() && !remainder.isZero()) {
      int degreeDifference = remainder.getDegree() - other.getDegree();
      int scale = field.multiply(remainder.getCoefficient(remainder.getDegree()), inverseDenominatorLeadingTerm);
      GfPolynomial term = other.multiplyByMonomial(degreeDifference, scale);
      // The same scaled monomial is added to the quotient, so this·1 = quotient·other + remainder
      // holds after every pass.
      GfPolynomial iterationQuotient = field.buildMonomial(degreeDifference, scale);
      quotient = quotient.addOrSubtract(iterationQuotient);
      remainder = remainder.addOrSubtract(term);
    }

    // Index 0 is the quotient and index 1 the remainder.
    return new GfPolynomial[] {quotient, remainder};
  }

  @Override
  public String toString() {
    // Each non-zero coefficient is written as a power of the field generator through field.log.
    // Exponent 3 at degree 2 prints "a^3x^2", and a coefficient of 1 is left out on non-constant
    // terms.
    if (isZero()) {
      return "0";
    }
    StringBuilder result = new StringBuilder(getDegree() * 8);
    for (int degree = getDegree(); degree >= 0; degree--) {
      int coefficient = getCoefficient(degree);
      if (coefficient != 0) {
        if (coefficient < 0) {
          if (degree == getDegree()) {
            result.append("-");
          } else {
            result.append(" - ");
          }
          coefficient = -coefficient;
        } else if (result.length() > 0) {
          result.append(" + ");
        }
        if (degree == 0 || coefficient != 1) {
          int alphaPower = field.log(coefficient);
          if (alphaPower == 0) {
            result.append('1');
          } else if (alphaPower == 1) {
            result.append('a');
          } else {
            result.append("a^");
            result.append(alphaPower);
          }
        }
        if (degree != 0) {
          if (degree == 1) {
            result.append('x');
          } else {
            result.append("x^");
            result.append(degree);
          }
        }
      }
    }
    return result.toString();
  }
}
