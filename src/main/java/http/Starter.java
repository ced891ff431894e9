package http;

//Класс для запуска главного класса
public class Starter {
    /**
     * A class that doesn't extend Application lets the program start without JavaFX on the module
     * path.
     */
    public static void main(final String[] args) {
        Main.main(args);
    }
}
