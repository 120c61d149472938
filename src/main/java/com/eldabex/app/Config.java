package com.eldabex.app;

/**
 * Application-wide constants. IMAGE_DIRECTORY_NAME is the folder under the public Pictures
 * directory that is used for captured images.
 */
public class Config {

	// File upload url
	public static final String FILE_UPLOAD_URL = 
			"http://photo-lookup.example/image-search-api/fileUpload.php";

	// Image dir url for uploaded images
	public static final String IMAGE_URL = 
			"http://photo-lookup.example/image-search-api/uploads/";
	
	//google reverse image search URL
	protected static final String GOOGLE_SEARCH_URL = 
			"http://images.google.com/searchbyimage?site=search&image_url=";

	// Directory name to store captured images
	public static final String IMAGE_DIRECTORY_NAME = "ImgSearch";

	/* Max allowed image size */
	protected static final long MAX_IMAGE_SIZE = 1000000;
}
