package com.quarera.common.datamodel;

import java.io.Serializable;
import java.util.Date;

public class CustomCoupon implements Serializable
{
	public enum FIELD
	{
		coupon,
		value,
		start,
		end,
		minOrderTotal;
	}

	private static final long serialVersionUID = -507892253513930739L;

	/**
	 * No shown code assigns id, so it stays null unless set from outside this class.
	 */
	private Long id;

	private String coupon;

	private Integer value;

	private Date start;

	private Date end;

	private Double minOrderTotal;

	private String walgreensCoupon;

	/**
	 * @return the isDateValid
	 */
	public boolean isDateValid()
	{
		// Both bounds are inclusive, and a null bound leaves that side open. A coupon with no
		// start and no end is always valid.
		return ( this.start == null || !new Date().before( this.start ) ) && ( this.end == null || !new Date().after( this.end ) );
	}

	/**
	 * @param coupon
	 * @param walgreensCoupon
	 * @param value
	 * @param start
	 * @param end
	 */
	public CustomCoupon( String coupon, String walgreensCoupon, int value, Date start, Date end )
	{
		// minOrderTotal is not set here and stays null until setMinOrderTotal is called.
		super();
		setCoupon( coupon );
		setWalgreensCoupon( walgreensCoupon );
		setValue( value );
		setStart( start );
		setEnd( end );
	}

	/**
	 * Get the coupon.
	 * @return the coupon.
	 */
	public String getCoupon()
	{
		return this.coupon;
	}

	/**
	 * Set the coupon.
	 * @param coupon
	 *            the coupon to set.
	 */
	public void setCoupon( String coupon )
	{
		this.coupon = coupon;
	}

	/**
	 * Get the value.
	 * @return the value.
	 */
	public Integer getValue()
	{
		return this.value;
	}

	/**
	 * Set the value.
	 * @param value
	 *            the value to set.
	 */
	public void setValue( int value )
	{
		this.value = value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// value is printed followed by "%", matching the way the coupon amount is displayed.
		return this.coupon + ": " + this.value + "% : from " + getStart() + " to " + getEnd() + ", minOrderTotal:" + minOrderTotal + ", walgreensCoupon:"
				+ walgreensCoupon;
	}

	/**
	 * Get the start.
	 * @return the start.
	 */
	public Date getStart()
	{
		return this.start;
	}

	/**
	 * Set the start.
	 * @param start
	 *            the start to set.
	 */
	public void setStart( Date start )
	{
		this.start = start;
	}

	/**
	 * Get the end.
	 * @return the end.
	 */
	public Date getEnd()
	{
		return this.end;
	}

	/**
	 * Set the end.
	 * @param end
	 *            the end to set.
	 */
	public void setEnd( Date end )
	{
		this.end = end;
	}

	/**
	 * Get the minOrderTotal.
	 * @return the minOrderTotal.
	 */
	public Double getMinOrderTotal()
	{
		return this.minOrderTotal;
	}

	/**
	 * Set the minOrderTotal.
	 * @param minOrderTotal
	 *            the minOrderTotal to set.
	 */
	public void setMinOrderTotal( Double minOrderTotal )
	{
		this.minOrderTotal = minOrderTotal;
	}

	/**
	 * Get the walgreensCoupon.
	 * @return the walgreensCoupon.
	 */
	public String getWalgreensCoupon()
	{
		return this.walgreensCoupon;
	}

	/**
	 * Set the walgreensCoupon.
	 * @param walgreensCoupon
	 *            the walgreensCoupon to set.
	 */
	public void setWalgreensCoupon( String walgreensCoupon )
	{
		this.walgreensCoupon = walgreensCoupon;
	}

}
