/*
 * Forwards each profile-picture URL lookup and image lookup to the GroupChat obtained from the
 * wrapped IGroupChat. Each method turns a ResourceProvider$ArrayOutOfBoundsException into a null
 * result, so callers must treat null as "no resource".
 */
package unnamed;

import base.IGroupChat;
import base.IResourceProvider;
import base.KImage;
import base.PhotoSize;
import base.ResourceProvider$ArrayOutOfBoundsException;
import base.util.Gender;

public class GroupChatResourceProvider implements IResourceProvider {

	/**
	 * Asked for its GroupChat again on every lookup; the GroupChat is not cached here.
	 */
	private final IGroupChat groupChat;
	
	public GroupChatResourceProvider(IGroupChat groupChat) {
		this.groupChat = groupChat;
	}
	
	@Override
	public String getProfilePictureUrl(String nick) {
		try {
			return groupChat.getGroupChat().getProfilePictureUrl(nick);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public String getProfilePictureUrl(String gender, boolean full) {
		try {
			return groupChat.getGroupChat().getProfilePictureUrl(gender, full);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public String getProfilePictureUrl(String nick, String gender) {
		try {
			return groupChat.getGroupChat().getProfilePictureUrl(nick, gender);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public String getProfilePictureUrl(String nick, PhotoSize size, String gender) {
		try {
			return groupChat.getGroupChat().getProfilePictureUrl(nick, size, gender);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}


	@Override
	public String getProfilePictureNoPicUrl(Gender gender, PhotoSize size, String cc) {
		try {
			return groupChat.getGroupChat().getProfilePictureNoPicUrl(gender, size, cc);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public KImage getImage(String resourcePath) {
		try {
			// resourcePath is passed on unchanged, so the GroupChat decides how the path is
			// resolved.
			return groupChat.getGroupChat().getImage(resourcePath);
		} catch (ResourceProvider$ArrayOutOfBoundsException e) {
			return null;
		}
	}

}
