/* Stand-in for the AMap search SDK's bus route result: a type
 * only; the stand-in RouteSearch answers drive routes only. */
package com.amap.api.services.route;

public class BusRouteResult extends RouteResult {
    BusRouteResult() {
        super(null, null);
    }
}
