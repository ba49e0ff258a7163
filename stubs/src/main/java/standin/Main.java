package standin;
public final class Main { public static void main(String[] a) {} }
