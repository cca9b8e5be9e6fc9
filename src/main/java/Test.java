/**
 * Prints the result of Main.start() to standard output.
 */
public class Test {
  public static void main(String[] args) {
    System.out.println(Main.start());
  }
}
