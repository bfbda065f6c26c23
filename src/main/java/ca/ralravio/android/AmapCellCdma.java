/*
 * Holds a CDMA cell's sid, nid, bid and integer latitude and longitude on top of the CellInfoBase
 * state, and makes independent copies: copy builds an instance with the same two flags and fills
 * it field by field, and clone returns that copy.
 */
package ca.ralravio.android;

public final class AmapCellCdma
    extends CellInfoBase {
    public int sid = 0;
    public int nid = 0;
    public int bid = 0;
    public int latitude = 0;
    public int longitude = 0;
    
    public AmapCellCdma(boolean first, boolean second) {
        super(first, second);
    }

    @Override
    public final CellInfoBase copy() {
        AmapCellCdma cell = new AmapCellCdma(this.first, this.second);
        // copyFrom is called on the new cell before the five CDMA fields are assigned.
        cell.copyFrom(this);
        cell.sid = this.sid;
        cell.nid = this.nid;
        cell.bid = this.bid;
        cell.latitude = this.latitude;
        cell.longitude = this.longitude;
        return cell;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    @Override
    public final String toString() {
        // The base class's text is appended after the closing brace.
        return "AmapCellCdma{" + "sid=" + this.sid + ", nid=" + this.nid + ", bid=" + this.bid + ", latitude=" + this.latitude + ", longitude=" + this.longitude + '}' + super.toString();
    }
}
