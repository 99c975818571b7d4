/*
 * Creates a new HttpDataSource with the default "mp3" content type on each call.
 */
package unnamed;

public class HttpDataSourceFactory extends DataSourceFactory {

	@Override
	public DataSource newDataSource() {
		return new HttpDataSource();
	}

}
