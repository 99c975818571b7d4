/*
 * Maps a URL to a data source by first reducing it to a scheme name with parseProtocolByUrl. It
 * then passes that scheme to the first ProtocolMapping that accepts it and returns the result of
 * that mapping's factory. One shared registry is created lazily through getInstance.
 */
package unnamed;

public class DataSourceRegistry {
	private static DataSourceRegistry instance = null;
	
	/**
	 * Builds the registry on the first call and returns that same object afterwards.
	 */
	public static DataSourceRegistry getInstance(){
		if (instance == null){
			instance = new DataSourceRegistry();
		}
		return instance;
	}
	
	private DataSourceRegistry(){
		
	}

	/**
	 * Only http, https and file have factories, so rtsp and socket URLs produce a null data
	 * source.
	 */
	private ProtocolMapping[] protocolMappings = { 
			new ProtocolMapping(new String[]{"http", "https"}, new HttpDataSourceFactory()),
			new ProtocolMapping(new String[]{"file"}, new FileDataSourceFactory()) };
	
	private static class ProtocolMapping {
		public String[] schemes;
		public DataSourceFactory generator;
		public ProtocolMapping(String[] schemes, DataSourceFactory gen) {
			this.schemes = schemes;
			this.generator = gen;
			
		}
		
		/**
		 * Matching ignores case; a null protocol or scheme list never matches.
		 */
		public boolean isCompatible(String protocol) {
			if (protocol == null || schemes == null) 
				return false;

			for (int i = 0; i < schemes.length; i++)
			{
				String scheme = schemes[i];
				if (scheme.equalsIgnoreCase(protocol)) {
					return true;
				}
			}
			return false;
		}
		
		public DataSourceFactory getGenerator()
		{
			return generator;
		}
	}

	public DataSource newDataSource(String url) {
		
		String protocol = parseProtocolByUrl(url);
		if (protocol != null) {
			for (ProtocolMapping item : protocolMappings) {
				if (item.isCompatible(protocol)) {
					return item.getGenerator().newDataSource();
				}
			}	
		}
		return null;
	}
	
	public String parseProtocolByUrl(String url) {
		String scheme = null;
		if (url == null)
		{
			return scheme;
		} else {
			String urlLowerCase = url.toLowerCase();
			if (urlLowerCase.startsWith("http")) {
				scheme = "http";
			} else if (urlLowerCase.startsWith("/sdcard")
					|| urlLowerCase.startsWith("file")
					|| urlLowerCase.startsWith("/mnt/sdcard")) {
				scheme = "file";
			} else if (urlLowerCase.startsWith("rtsp")) {
				scheme = "rtsp";
			} else if (urlLowerCase.startsWith("socket")) {
				scheme = "socket";
			} else {
				scheme = "file";
			}
		} 
		return  scheme;
	}
}
