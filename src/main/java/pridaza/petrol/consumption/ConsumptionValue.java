/*
 * Holds one fuel entry's date, per-100 km value, absolute and relative km, liters, price and entry
 * id, as the consumption page reads them.
 */
package pridaza.petrol.consumption;

class ConsumptionValue {
	String date;
	/**
	 * Per-100 km figure; the fragment treats values of 0 or less as not computed.
	 */
	float value;
	long kmAbs;
	/**
	 * Distance shown in the table row; 0 or less is displayed as "/".
	 */
	long kmRel;
	float liters;
	float price;
	/**
	 * Entry id, used as the table row's view id.
	 */
	long id;
	
	ConsumptionValue() {
		super();
	}
	
	ConsumptionValue(String date, float value, long kmAbs, long kmRel,
			float liters, float price, long id) {
		super();
		this.date = date;
		this.value = value;
		this.kmAbs = kmAbs;
		this.kmRel = kmRel;
		this.liters = liters;
		this.price = price;
		this.id = id;
	}

	long getId() {
		return this.id;
	}

	void setId(long id) {
		this.id = id;
	}
	
	String getDate() {
		return date;
	}
	void setDate(String date) {
		this.date = date;
	}
	float getValue() {
		return value;
	}
	void setValue(float value) {
		this.value = value;
	}
	long getKmAbs() {
		return kmAbs;
	}
	void setKmAbs(long kmAbs) {
		this.kmAbs = kmAbs;
	}
	long getKmRel() {
		return kmRel;
	}
	void setKmRel(long kmRel) {
		this.kmRel = kmRel;
	}
	float getLiters() {
		return liters;
	}
	void setLiters(long liters) {
		this.liters = liters;
	}
	float getPrice() {
		return price;
	}
	void setPrice(long price) {
		this.price = price;
	}
}
