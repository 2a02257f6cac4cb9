package JavaAPI.XMLable;

/**
 * Thrown when an XMLableStructure is built or used in a way its type does not allow.
 */
public class XMLableException extends Exception {
   public XMLableException(String message) {
      super(message);
   }
}
