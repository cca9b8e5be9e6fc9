/**
 * Prints a Pair built from 17 and 4 to standard output.
 */
class MT {
    public static void main(String[] t ) {
      System.out.println(new Pair(17,4));
    }
}
