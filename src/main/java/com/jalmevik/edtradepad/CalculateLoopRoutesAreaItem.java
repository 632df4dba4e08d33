/*
 * Holds one route of four stops in two pairs as a flat record: each stop has system and station
 * data plus market figures, and the record also carries distances, a profit for each pair and a
 * total. Android can move it between components as a Parcel. A caller builds it once through the
 * long positional constructor. writeToParcel then flattens every field in a fixed order, and
 * CREATOR rebuilds a copy by reading that order back through the Parcel constructor. The class
 * computes nothing: profits, distances and ages are stored exactly as supplied, and the getters
 * and setters only read or replace single fields.
 */
package com.jalmevik.edtradepad;

import android.os.Parcel;
import android.os.Parcelable;

public class CalculateLoopRoutesAreaItem implements Parcelable {

    /**
     * First stop: system and station identity plus a commodity bought there, with its supply, buy
     * price and price age; leg12distance and leg1distancefromorigin are two distances kept exactly
     * as the caller passes them.
     */
    int leg1system_id;
    String leg1system_name;
    int leg1station_id;
    String leg1station_name;
    int leg1dts;
    String leg1mlps;
    String leg1economies;
    /**
     * Final, like leg2demand, leg3supply, leg4demand, leg1distancefromorigin and originSystem:
     * only the two constructors set it and there is no setter, so a different value needs a new
     * item.
     */
    final int leg1supply;
    int leg1commodity_id;
    String leg1commodity_name;
    int leg1buy_price;
    long leg1price_age;
    /**
     * Declared and parceled next to leg1price_age instead of with the other second-stop fields;
     * moving it in only one of the two parcel methods would shift every value read after it.
     */
    long leg2price_age;
    double leg12distance;
    final double leg1distancefromorigin;

    /**
     * Second stop: the sell side of the first pair, with sell price and demand;
     * leg12completeprofit holds that pair's profit exactly as the caller computed it.
     */
    int leg2system_id;
    String leg2system_name;
    int leg2station_id;
    String leg2station_name;
    int leg2sell_price;
    int leg2dts;
    String leg2mlps;
    String leg2economies;
    final int leg2demand;
    int leg12completeprofit;

    /**
     * Third stop follows the first stop's layout: a commodity bought with supply and buy price,
     * plus price ages and the distance for the second pair.
     */
    int leg3system_id;
    String leg3system_name;
    int leg3station_id;
    String leg3station_name;
    int leg3dts;
    String leg3mlps;
    String leg3economies;
    final int leg3supply;
    int leg3commodity_id;
    String leg3commodity_name;
    int leg3buy_price;
    long leg3price_age;
    long leg4price_age;
    double leg34distance;

    /**
     * Fourth stop follows the second stop's layout: sell price and demand, with
     * leg34completeprofit holding the second pair's profit as passed in.
     */
    int leg4system_id;
    String leg4system_name;
    int leg4station_id;
    String leg4station_name;
    int leg4sell_price;
    int leg4dts;
    String leg4mlps;
    String leg4economies;
    final int leg4demand;
    int leg34completeprofit;

    /**
     * First value written to and read from the parcel; it is final and has no getter here, so
     * other code can reach it only as a package-private field.
     */
    final String originSystem;

    /**
     * Stored as passed and never recomputed; setLeg12completeprofit and setLeg34completeprofit
     * leave it unchanged, so a caller that edits a pair profit must also set this.
     */
    int total_profit;

    /**
     * Arguments go by position and many share a type, so a swapped int or String still compiles.
     * In this parameter list leg12distance, leg1distancefromorigin, leg12completeprofit and
     * leg2price_age come right after the first stop, which differs from the parcel order.
     */
    CalculateLoopRoutesAreaItem(String originSystem,
                                int leg1system_id,
                                String leg1system_name,
                                int leg1station_id,
                                String leg1station_name,
                                int leg1dts,
                                String leg1mlps,
                                String leg1economies,
                                int leg1supply,
                                int leg1commodity_id,
                                String leg1commodity_name,
                                int leg1buy_price,
                                long leg1price_age,
                                double leg12distance,
                                double leg1distancefromorigin,
                                int leg12completeprofit,
                                long leg2price_age,
                                int leg2system_id,
                                String leg2system_name,
                                int leg2station_id,
                                String leg2station_name,
                                int leg2sell_price,
                                int leg2dts,
                                String leg2mlps,
                                String leg2economies,
                                int leg2demand,
                                int leg3system_id,
                                String leg3system_name,
                                int leg3station_id,
                                String leg3station_name,
                                int leg3dts,
                                String leg3mlps,
                                String leg3economies,
                                int leg3supply,
                                int leg3commodity_id,
                                String leg3commodity_name,
                                int leg3buy_price,
                                long leg3price_age,
                                double leg34distance,
                                long leg4price_age,
                                int leg4system_id,
                                String leg4system_name,
                                int leg4station_id,
                                String leg4station_name,
                                int leg4sell_price,
                                int leg4dts,
                                String leg4mlps,
                                String leg4economies,
                                int leg4demand,
                                int leg34completeprofit,
                                int total_profit){
        // Plain field copies with no checks, so null strings and zero or negative numbers are kept
        // exactly as given.
        this.originSystem = originSystem;
        this.leg1system_id = leg1system_id;
        this.leg1system_name = leg1system_name;
        this.leg1station_id = leg1station_id;
        this.leg1station_name = leg1station_name;
        this.leg1dts = leg1dts;
        this.leg1mlps = leg1mlps;
        this.leg1economies = leg1economies;
        this.leg1supply = leg1supply;
        this.leg1commodity_id = leg1commodity_id;
        this.leg1commodity_name = leg1commodity_name;
        this.leg1buy_price = leg1buy_price;
        this.leg1price_age = leg1price_age;
        this.leg12distance = leg12distance;
        this.leg1distancefromorigin = leg1distancefromorigin;
        this.leg2price_age = leg2price_age;
        this.leg2system_id = leg2system_id;
        this.leg2system_name = leg2system_name;
        this.leg2station_id = leg2station_id;
        this.leg2station_name = leg2station_name;
        this.leg2sell_price = leg2sell_price;
        this.leg2dts = leg2dts;
        this.leg2mlps = leg2mlps;
        this.leg2economies = leg2economies;
        this.leg2demand = leg2demand;
        this.leg12completeprofit = leg12completeprofit;
        this.leg3system_id = leg3system_id;
        this.leg3system_name = leg3system_name;
        this.leg3station_id = leg3station_id;
        this.leg3station_name = leg3station_name;
        this.leg3dts = leg3dts;
        this.leg3mlps = leg3mlps;
        this.leg3economies = leg3economies;
        this.leg3supply = leg3supply;
        this.leg3commodity_id = leg3commodity_id;
        this.leg3commodity_name = leg3commodity_name;
        this.leg3buy_price = leg3buy_price;
        this.leg3price_age = leg3price_age;
        this.leg34distance = leg34distance;
        this.leg4price_age = leg4price_age;
        this.leg4system_id = leg4system_id;
        this.leg4system_name = leg4system_name;
        this.leg4station_id = leg4station_id;
        this.leg4station_name = leg4station_name;
        this.leg4sell_price = leg4sell_price;
        this.leg4dts = leg4dts;
        this.leg4mlps = leg4mlps;
        this.leg4economies = leg4economies;
        this.leg4demand = leg4demand;
        this.leg34completeprofit = leg34completeprofit;
        this.total_profit = total_profit;
    }

    /**
     * Rebuilds an item from a Parcel filled by writeToParcel. A Parcel holds no field names, so
     * each read must match the type and position of its write; one mismatch shifts every later
     * value and gives wrong data without an error.
     */
    protected CalculateLoopRoutesAreaItem(Parcel in) {
        originSystem = in.readString();
        leg1system_id = in.readInt();
        leg1system_name = in.readString();
        leg1station_id = in.readInt();
        leg1station_name = in.readString();
        leg1dts = in.readInt();
        leg1mlps = in.readString();
        leg1economies = in.readString();
        leg1supply = in.readInt();
        leg1commodity_id = in.readInt();
        leg1commodity_name = in.readString();
        leg1buy_price = in.readInt();
        // Both price ages are read as longs and the next two values as doubles; reading either
        // with a different width would misalign everything that follows.
        leg1price_age = in.readLong();
        leg2price_age = in.readLong();
        leg12distance = in.readDouble();
        leg1distancefromorigin = in.readDouble();
        leg2system_id = in.readInt();
        leg2system_name = in.readString();
        leg2station_id = in.readInt();
        leg2station_name = in.readString();
        leg2sell_price = in.readInt();
        leg2dts = in.readInt();
        leg2mlps = in.readString();
        leg2economies = in.readString();
        leg2demand = in.readInt();
        // Read after leg2demand, matching the write order even though the constructor takes this
        // value earlier.
        leg12completeprofit = in.readInt();
        leg3system_id = in.readInt();
        leg3system_name = in.readString();
        leg3station_id = in.readInt();
        leg3station_name = in.readString();
        leg3dts = in.readInt();
        leg3mlps = in.readString();
        leg3economies = in.readString();
        leg3supply = in.readInt();
        leg3commodity_id = in.readInt();
        leg3commodity_name = in.readString();
        leg3buy_price = in.readInt();
        leg3price_age = in.readLong();
        leg4price_age = in.readLong();
        leg34distance = in.readDouble();
        leg4system_id = in.readInt();
        leg4system_name = in.readString();
        leg4station_id = in.readInt();
        leg4station_name = in.readString();
        leg4sell_price = in.readInt();
        leg4dts = in.readInt();
        leg4mlps = in.readString();
        leg4economies = in.readString();
        leg4demand = in.readInt();
        leg34completeprofit = in.readInt();
        // Last value in the stream; a new field must be written and read at the same position in
        // both methods.
        total_profit = in.readInt();
    }

    /**
     * Writes all 51 fields in the exact order the Parcel constructor reads them. Flags are
     * ignored, so every call gives the same output. A null string is written as null and comes
     * back as null through readString.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // originSystem goes first so that the constructor's first readString receives it.
        dest.writeString(originSystem);
        dest.writeInt(leg1system_id);
        dest.writeString(leg1system_name);
        dest.writeInt(leg1station_id);
        dest.writeString(leg1station_name);
        dest.writeInt(leg1dts);
        dest.writeString(leg1mlps);
        dest.writeString(leg1economies);
        dest.writeInt(leg1supply);
        dest.writeInt(leg1commodity_id);
        dest.writeString(leg1commodity_name);
        dest.writeInt(leg1buy_price);
        dest.writeLong(leg1price_age);
        dest.writeLong(leg2price_age);
        dest.writeDouble(leg12distance);
        dest.writeDouble(leg1distancefromorigin);
        dest.writeInt(leg2system_id);
        dest.writeString(leg2system_name);
        dest.writeInt(leg2station_id);
        dest.writeString(leg2station_name);
        dest.writeInt(leg2sell_price);
        dest.writeInt(leg2dts);
        dest.writeString(leg2mlps);
        dest.writeString(leg2economies);
        dest.writeInt(leg2demand);
        dest.writeInt(leg12completeprofit);
        dest.writeInt(leg3system_id);
        dest.writeString(leg3system_name);
        dest.writeInt(leg3station_id);
        dest.writeString(leg3station_name);
        dest.writeInt(leg3dts);
        dest.writeString(leg3mlps);
        dest.writeString(leg3economies);
        dest.writeInt(leg3supply);
        dest.writeInt(leg3commodity_id);
        dest.writeString(leg3commodity_name);
        dest.writeInt(leg3buy_price);
        dest.writeLong(leg3price_age);
        dest.writeLong(leg4price_age);
        dest.writeDouble(leg34distance);
        dest.writeInt(leg4system_id);
        dest.writeString(leg4system_name);
        dest.writeInt(leg4station_id);
        dest.writeString(leg4station_name);
        dest.writeInt(leg4sell_price);
        dest.writeInt(leg4dts);
        dest.writeString(leg4mlps);
        dest.writeString(leg4economies);
        dest.writeInt(leg4demand);
        dest.writeInt(leg34completeprofit);
        dest.writeInt(total_profit);
    }

    /**
     * Returns 0 because the item holds only strings and primitives, with no file descriptors for
     * the Parcel to track.
     */
    @Override
    public int describeContents() {
        // A nonzero value here would mark the contents as holding file descriptors, which none of
        // these fields are.
        return 0;
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR; unmarshalling code calls
     * it by name to rebuild items.
     */
    public static final Creator<CalculateLoopRoutesAreaItem> CREATOR = new Creator<CalculateLoopRoutesAreaItem>() {
        @Override
        public CalculateLoopRoutesAreaItem createFromParcel(Parcel in) {
            // Each call builds a new object from the stream, so the result is a separate instance
            // from the one that was written.
            return new CalculateLoopRoutesAreaItem(in);
        }

        @Override
        public CalculateLoopRoutesAreaItem[] newArray(int size) {
            // Elements of the returned array start as null until the caller fills them.
            return new CalculateLoopRoutesAreaItem[size];
        }
    };

    /**
     * Getters return fields as stored, with no formatting; the four final supply and demand fields
     * and originSystem have none.
     */
    public int getLeg12completeprofit() {
        return leg12completeprofit;
    }

    public double getLeg12distance() {
        return leg12distance;
    }

    public int getLeg1buy_price() {
        return leg1buy_price;
    }

    public int getLeg1commodity_id() {
        return leg1commodity_id;
    }

    public String getLeg1commodity_name() {
        return leg1commodity_name;
    }

    /**
     * Only getter backed by a final field, so its value is fixed at construction or unmarshalling.
     */
    public double getLeg1distancefromorigin() {
        return leg1distancefromorigin;
    }

    public int getLeg1dts() {
        return leg1dts;
    }

    public String getLeg1economies() {
        return leg1economies;
    }

    public String getLeg1mlps() {
        return leg1mlps;
    }

    public long getLeg1price_age() {
        return leg1price_age;
    }

    public int getLeg1station_id() {
        return leg1station_id;
    }

    public String getLeg1station_name() {
        return leg1station_name;
    }

    public int getLeg1system_id() {
        return leg1system_id;
    }

    public String getLeg1system_name() {
        return leg1system_name;
    }

    public int getLeg2dts() {
        return leg2dts;
    }

    public String getLeg2economies() {
        return leg2economies;
    }

    public String getLeg2mlps() {
        return leg2mlps;
    }

    public long getLeg2price_age() {
        return leg2price_age;
    }

    public int getLeg2sell_price() {
        return leg2sell_price;
    }

    public int getLeg2station_id() {
        return leg2station_id;
    }

    public String getLeg2station_name() {
        return leg2station_name;
    }

    public int getLeg2system_id() {
        return leg2system_id;
    }

    public String getLeg2system_name() {
        return leg2system_name;
    }

    public int getLeg34completeprofit() {
        return leg34completeprofit;
    }

    public double getLeg34distance() {
        return leg34distance;
    }

    public int getLeg3buy_price() {
        return leg3buy_price;
    }

    public int getLeg3commodity_id() {
        return leg3commodity_id;
    }

    public String getLeg3commodity_name() {
        return leg3commodity_name;
    }

    public int getLeg3dts() {
        return leg3dts;
    }

    public String getLeg3economies() {
        return leg3economies;
    }

    public String getLeg3mlps() {
        return leg3mlps;
    }

    public long getLeg3price_age() {
        return leg3price_age;
    }

    public int getLeg3station_id() {
        return leg3station_id;
    }

    public String getLeg3station_name() {
        return leg3station_name;
    }

    public int getLeg3system_id() {
        return leg3system_id;
    }

    public String getLeg3system_name() {
        return leg3system_name;
    }

    public int getLeg4dts() {
        return leg4dts;
    }

    public String getLeg4economies() {
        return leg4economies;
    }

    public String getLeg4mlps() {
        return leg4mlps;
    }

    public long getLeg4price_age() {
        return leg4price_age;
    }

    public int getLeg4sell_price() {
        return leg4sell_price;
    }

    public int getLeg4station_id() {
        return leg4station_id;
    }

    public String getLeg4station_name() {
        return leg4station_name;
    }

    public int getLeg4system_id() {
        return leg4system_id;
    }

    public String getLeg4system_name() {
        return leg4system_name;
    }

    /**
     * Returns the stored total, which after setter calls need not match the pair profits the item
     * was built with.
     */
    public int getTotal_profit() {
        return total_profit;
    }

    /**
     * Each setter replaces one non-final field with no check and updates no other field, so
     * related values such as total_profit must be set separately.
     */
    public void setLeg12completeprofit(int leg12completeprofit) {
        this.leg12completeprofit = leg12completeprofit;
    }

    public void setLeg12distance(double leg12distance) {
        this.leg12distance = leg12distance;
    }

    public void setLeg1buy_price(int leg1buy_price) {
        this.leg1buy_price = leg1buy_price;
    }

    public void setLeg1commodity_id(int leg1commodity_id) {
        this.leg1commodity_id = leg1commodity_id;
    }

    public void setLeg1commodity_name(String leg1commodity_name) {
        this.leg1commodity_name = leg1commodity_name;
    }

    public void setLeg1dts(int leg1dts) {
        this.leg1dts = leg1dts;
    }

    public void setLeg1economies(String leg1economies) {
        this.leg1economies = leg1economies;
    }

    public void setLeg1mlps(String leg1mlps) {
        this.leg1mlps = leg1mlps;
    }

    public void setLeg1price_age(long leg1price_age) {
        this.leg1price_age = leg1price_age;
    }

    public void setLeg1station_id(int leg1station_id) {
        this.leg1station_id = leg1station_id;
    }

    public void setLeg1station_name(String leg1station_name) {
        this.leg1station_name = leg1station_name;
    }

    public void setLeg1system_id(int leg1system_id) {
        this.leg1system_id = leg1system_id;
    }

    public void setLeg1system_name(String leg1system_name) {
        this.leg1system_name = leg1system_name;
    }

    public void setLeg2dts(int leg2dts) {
        this.leg2dts = leg2dts;
    }

    public void setLeg2economies(String leg2economies) {
        this.leg2economies = leg2economies;
    }

    public void setLeg2mlps(String leg2mlps) {
        this.leg2mlps = leg2mlps;
    }

    public void setLeg2price_age(long leg2price_age) {
        this.leg2price_age = leg2price_age;
    }

    public void setLeg2sell_price(int leg2sell_price) {
        this.leg2sell_price = leg2sell_price;
    }

    public void setLeg2station_id(int leg2station_id) {
        this.leg2station_id = leg2station_id;
    }

    public void setLeg2station_name(String leg2station_name) {
        this.leg2station_name = leg2station_name;
    }

    public void setLeg2system_id(int leg2system_id) {
        this.leg2system_id = leg2system_id;
    }

    public void setLeg2system_name(String leg2system_name) {
        this.leg2system_name = leg2system_name;
    }

    public void setLeg34completeprofit(int leg34completeprofit) {
        this.leg34completeprofit = leg34completeprofit;
    }

    public void setLeg34distance(double leg34distance) {
        this.leg34distance = leg34distance;
    }

    public void setLeg3buy_price(int leg3buy_price) {
        this.leg3buy_price = leg3buy_price;
    }

    public void setLeg3commodity_id(int leg3commodity_id) {
        this.leg3commodity_id = leg3commodity_id;
    }

    public void setLeg3commodity_name(String leg3commodity_name) {
        this.leg3commodity_name = leg3commodity_name;
    }

    public void setLeg3dts(int leg3dts) {
        this.leg3dts = leg3dts;
    }

    public void setLeg3economies(String leg3economies) {
        this.leg3economies = leg3economies;
    }

    public void setLeg3mlps(String leg3mlps) {
        this.leg3mlps = leg3mlps;
    }

    public void setLeg3price_age(long leg3price_age) {
        this.leg3price_age = leg3price_age;
    }

    public void setLeg3station_id(int leg3station_id) {
        this.leg3station_id = leg3station_id;
    }

    public void setLeg3station_name(String leg3station_name) {
        this.leg3station_name = leg3station_name;
    }

    public void setLeg3system_id(int leg3system_id) {
        this.leg3system_id = leg3system_id;
    }

    public void setLeg3system_name(String leg3system_name) {
        this.leg3system_name = leg3system_name;
    }

    public void setLeg4dts(int leg4dts) {
        this.leg4dts = leg4dts;
    }

    public void setLeg4economies(String leg4economies) {
        this.leg4economies = leg4economies;
    }

    public void setLeg4mlps(String leg4mlps) {
        this.leg4mlps = leg4mlps;
    }

    public void setLeg4price_age(long leg4price_age) {
        this.leg4price_age = leg4price_age;
    }

    public void setLeg4sell_price(int leg4sell_price) {
        this.leg4sell_price = leg4sell_price;
    }

    public void setLeg4station_id(int leg4station_id) {
        this.leg4station_id = leg4station_id;
    }

    public void setLeg4station_name(String leg4station_name) {
        this.leg4station_name = leg4station_name;
    }

    public void setLeg4system_id(int leg4system_id) {
        this.leg4system_id = leg4system_id;
    }

    public void setLeg4system_name(String leg4system_name) {
        this.leg4system_name = leg4system_name;
    }

    /**
     * Replaces the total without reference to the pair profits; the next writeToParcel carries the
     * new value.
     */
    public void setTotal_profit(int total_profit) {
        this.total_profit = total_profit;
    }
}
