/*
 * Builds one comma-separated log line. toString prefixes the current time as yyyyMMddHHmmssSSS,
 * then writes source, user, session, device, station, site and detail. The last three fields are
 * cut to 20 characters.
 */
package ca.ralravio.android;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.text.TextUtils;

public final class LogEntry {
	public String source;
	public String user;
	public String session;
	public String device;
	public String station;
	public String detail;
	public String site;
	
	/**
	 * The site argument comes before detail, matching the output order.
	 */
	public LogEntry(String source, String user, String session, String device, String station, String site, String detail) {
		this.source = source;
		this.user = user;
		this.session = session;
		this.device = device;
		this.station = station;
		this.site = site;
		this.detail = detail;

	}
	
	@Override
	public final String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        StringBuffer buffer = new StringBuffer(sdf.format(Calendar.getInstance().getTime())).append("," + source)
                .append("," + user)
                .append("," + session)
                .append("," + device)
                .append("," + (TextUtils.isEmpty(station) || station.length() < 20 ? station : station.substring(0, 20)))
                .append("," + (TextUtils.isEmpty(site) || site.length() < 20 ? site : site.substring(0, 20)))
                .append("," + (TextUtils.isEmpty(detail) || detail.length() < 20 ? detail : detail.substring(0, 20)));
        
        return buffer.toString();
	}
}
