package grand.kreidie;

public class Measurement {
	double value = 0;
	String unit;
	public Measurement(){}
	public double getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}

	public void setValue(double value) {
		this.value = value;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}

}
