/*
 * Unchecked exception with only the implicit no-argument constructor, carrying no message.
 */
package base.hyperlist;

public class VipNickListSorter$ParseException extends RuntimeException {}
