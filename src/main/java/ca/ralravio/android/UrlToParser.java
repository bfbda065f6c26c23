/*
 * Parses scanned text of the form urlto:title:uri, with the prefix in lower or upper case, into a
 * UrlResult.
 */
package ca.ralravio.android;

public final class UrlToParser
	extends OneDReaderBase {
	@Override
	public UrlResult parse(ScanResult result) {
		String text = UrlToParser.toText(result);
		if (text.startsWith("urlto:") || text.startsWith("URLTO:")) {
			int start = 6;
			// Without a separator after the prefix the result is null. An empty title, as in
			// urlto::x, becomes null.
			int colon = text.indexOf(58, start);
			if (colon < 0) {
				return null;
			}
			String title = colon > start ? text.substring(start, colon) : null;
			String uri = text.substring(colon + 1);
			return new UrlResult(uri, title);
		}
		return null;
	}
}
