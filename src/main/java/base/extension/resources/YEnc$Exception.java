/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package base.extension.resources;

public class YEnc$Exception extends RuntimeException{

}
