package base;

import base.util.Gender;

public interface IResourceProvider {

	public String getProfilePictureUrl(String nick);
	String getProfilePictureUrl(String gender, boolean full);
	String getProfilePictureUrl(String nick, String gender);
	/**
	 * The hashcode is passed through with the nick and size to build the URL.
	 */
	String getProfilePictureUrl(String nick, PhotoSize photoSize, String hashcode);

	/**
	 * Placeholder URL when a user has no picture, chosen by gender and size.
	 */
	public String getProfilePictureNoPicUrl(Gender gender, PhotoSize photoSize, String hashcode);
	
	/**
	 * Returns image for resourcePath or a substitute image if resource
	 * cannot be found.
	 * 
	 * Note that this method will always return an image. In case of errors,
	 * the substitute image is returned. Use resource provider observers to
	 * register for resource state changes.
	 * 
	 * The Failure Image should unmistakenly tell that something has gone wrong.
	 * 
	 * @see ResourceProviderObserver
	 */
	KImage getImage(String path);
}
