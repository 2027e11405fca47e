package app.constants;

/*
* General constants of the app
* */
public final class Constants {

    /**
     * Boxed Integer: compare with equals() or intValue(), never with ==.
     */
    public final static Integer REQUEST_CODE = 1420;
}
