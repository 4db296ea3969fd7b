package pridaza.petrol.api.petrol.consumption;

/**
 * An expense category of a car in the user dump: {"id":4,"val":"Service","entries":[...]}.
 */
public class UserExpensesCategory {

	private long id;
	private String val;
	private UserExpenseEntry[] entries;

	public long getId() {
		return id;
	}

	public String getVal() {
		return val;
	}

	public UserExpenseEntry[] getEntries() {
		return entries;
	}
}
