/* Stand-in for the AMap search SDK's walk route result: a type
 * only; the stand-in RouteSearch answers drive routes only. */
package com.amap.api.services.route;

public class WalkRouteResult extends RouteResult {
    WalkRouteResult() {
        super(null, null);
    }
}
