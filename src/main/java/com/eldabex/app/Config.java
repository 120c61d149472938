package com.eldabex.app;

/**
 * Application-wide constants. IMAGE_DIRECTORY_NAME is the folder under the public Pictures
 * directory that is used for captured images.
 */
public class Config {

	// Image search server; the system property server.url points the app at another one
	public static final String SERVER_URL = 
			System.getProperty("server.url", "http://photo-lookup.example/image-search-api/");

	// File upload url
	public static final String FILE_UPLOAD_URL = SERVER_URL + "fileUpload.php";

	// Image dir url for uploaded images
	public static final String IMAGE_URL = SERVER_URL + "uploads/";
	
	//google reverse image search URL
	protected static final String GOOGLE_SEARCH_URL = 
			"http://images.google.com/searchbyimage?site=search&image_url=";

	// PriceGrabber price-comparison site
	public static final String PRICE_GRABBER_URL = "http://www.pricegrabber.com/";

	// Directory name to store captured images
	public static final String IMAGE_DIRECTORY_NAME = "ImgSearch";

	/* Max allowed image size */
	protected static final long MAX_IMAGE_SIZE = 1000000;
}
