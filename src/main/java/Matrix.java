/**
 * Small dense matrix of doubles (2x2 and 2x1) for the localization filter.
 */
public class Matrix {
  /**
   * All rows have the same length; the shape is fixed when the matrix is built.
   */
  private double[][] m;

  /** kind 0: 2x2 zeros, 1: 2x2 identity, 2: 2x1 zeros. */
  public Matrix(int kind) {
    // Any kind other than 2 gives a 2x2 matrix; only kind 1 adds the identity diagonal.
    m = new double[2][kind == 2 ? 1 : 2];
    if (kind == 1) m[0][0] = m[1][1] = 1;
  }

  public Matrix(Matrix a) {
    m = new double[a.m.length][];
    // Copies each row, so changes to the copy never reach the source.
    for (int i = 0; i < m.length; i++) m[i] = a.m[i].clone();
  }

  private Matrix(int rows, int cols) {
    m = new double[rows][cols];
  }

  public double getElement(int r, int c) {
    return m[r][c];
  }

  public void setElement(int r, int c, double v) {
    m[r][c] = v;
  }

  public Matrix add(Matrix a) {
    return sum(a, 1);
  }

  public Matrix sub(Matrix a) {
    return sum(a, -1);
  }

  /**
   * Returns a new matrix and leaves both operands unchanged; it loops over this matrix's shape, so
   * a must be at least as large.
   */
  private Matrix sum(Matrix a, int sign) {
    Matrix r = new Matrix(this);
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < m[i].length; j++) r.m[i][j] += sign * a.m[i][j];
    return r;
  }

  public Matrix mul(Matrix a) {
    // The result has this matrix's rows and a's columns (2x2 times 2x1 gives 2x1); k runs over a's
    // rows, which must equal this matrix's columns.
    Matrix r = new Matrix(m.length, a.m[0].length);
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < a.m[0].length; j++)
        for (int k = 0; k < a.m.length; k++) r.m[i][j] += m[i][k] * a.m[k][j];
    return r;
  }

  public Matrix trans() {
    Matrix r = new Matrix(m[0].length, m.length);
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < m[i].length; j++) r.m[j][i] = m[i][j];
    return r;
  }

  /** Inverse of a 2x2 matrix; throws when it is singular. */
  public Matrix inv() throws Exception {
    // Uses only the top-left 2x2; for example, [[2,0],[0,4]] gives [[0.5,0],[0,0.25]].
    double det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
    if (det == 0) throw new Exception("Singular matrix");
    Matrix r = new Matrix(0);
    r.m[0][0] = m[1][1] / det;
    r.m[0][1] = -m[0][1] / det;
    r.m[1][0] = -m[1][0] / det;
    r.m[1][1] = m[0][0] / det;
    return r;
  }

  /** Angle of the eigenvector of the larger eigenvalue of this symmetric 2x2 matrix. */
  private double angle() {
    // Half of atan2(2b, a-d) is the rotation that diagonalises [[a,b],[b,d]]; when a equals d and
    // b > 0 it is 45 degrees.
    return 0.5 * Math.atan2(2 * m[0][1], m[0][0] - m[1][1]);
  }

  /** 2x2 diagonal with the eigenvalues, the larger first. */
  public Matrix EigenValues() throws Exception {
    double a = angle(), c = Math.cos(a), s = Math.sin(a);
    Matrix r = new Matrix(0);
    // Both values come from the matrix rotated by the angle; for example, [[2,1],[1,2]] at 45
    // degrees gives 3 and 1.
    r.m[0][0] = m[0][0] * c * c + 2 * m[0][1] * s * c + m[1][1] * s * s;
    r.m[1][1] = m[0][0] * s * s - 2 * m[0][1] * s * c + m[1][1] * c * c;
    return r;
  }

  /** Unit eigenvectors as columns, in EigenValues order; the second is the first turned by +90 degrees. */
  public Matrix EigenVectors() throws Exception {
    double a = angle();
    Matrix r = new Matrix(0);
    // The columns are (cos, sin) and (-sin, cos) of the same angle, so together they form a
    // rotation matrix.
    r.m[0][0] = r.m[1][1] = Math.cos(a);
    r.m[1][0] = Math.sin(a);
    r.m[0][1] = -r.m[1][0];
    return r;
  }
}
