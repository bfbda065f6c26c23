/* Stand-in for the AMap search SDK's ride route result: a type
 * only; the stand-in RouteSearch answers drive routes only. */
package com.amap.api.services.route;

public class RideRouteResult extends RouteResult {
    RideRouteResult() {
        super(null, null);
    }
}
