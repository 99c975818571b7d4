/*
 * Creates a new FileDataSource on each call, for reading local files.
 */
package unnamed;

public class FileDataSourceFactory extends DataSourceFactory {

	@Override
	public DataSource newDataSource() {
		return new FileDataSource();
	} 
}
