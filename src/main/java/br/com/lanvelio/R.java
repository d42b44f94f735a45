package br.com.lanvelio;

public final class R {
    public static final class string {
        public static final int empty = 0x7f050046;
    }
}
