/*
 * Unchecked exception whose message is the fixed prefix, a colon, then the given text.
 */
package app.error;

public class ModuleException extends RuntimeException {

    private static final String prefix = "d.a";

    public ModuleException(String msg){
        super(prefix + ": " + msg);
    }
}
