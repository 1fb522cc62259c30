package base;

/**
 * Declares an unchecked exception class without added members.
 */
public class ChatCommantInterceptorFailure extends RuntimeException {

}
