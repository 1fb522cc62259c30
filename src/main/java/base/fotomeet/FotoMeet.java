/*
 * Empty subclass that inherits all state and behaviour from FotoMeetBase unchanged.
 */
package base.fotomeet;

import unnamed.FotoMeetBase;

public class FotoMeet extends FotoMeetBase {

}
