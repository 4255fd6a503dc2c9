// Billing stand-in (stubs/): no payment service can be had here. It answers unpaid; only code among
// the tests sets it to paid.
package standin;

public class Billing
{
	boolean paid = false;

	public void setPaid(boolean paid)
	{
		this.paid = paid;
	}

	public boolean charge(String payer, String amount, String currency)
	{
		return paid;
	}
}
