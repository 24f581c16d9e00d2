/*
 * Serializable payment-card record whose equality covers every field, including the CVC and the
 * default flag. Because the CVC is transient, a card read back through Java serialization has a
 * null CVC and no longer equals an in-memory copy that still holds one.
 */
package com.dravetec.android.riders.storage;

import java.io.Serializable;

public class Card implements Serializable {
    public String cardNumber;//4111 1111 1111 1111
    public String holder;
    public int expiresMonth;//12
    public int expiresYear;//12
    //CVC2, held while the app runs and never stored
    public transient String cvc;


    public boolean defaultCard;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Card card = (Card) o;

        if (expiresMonth != card.expiresMonth) return false;
        if (expiresYear != card.expiresYear) return false;
        if (cvc != null ? !cvc.equals(card.cvc) : card.cvc != null) return false;
        // Changing only the default flag makes two otherwise identical cards unequal.
        if (defaultCard != card.defaultCard) return false;
        if (cardNumber != null ? !cardNumber.equals(card.cardNumber) : card.cardNumber != null)
            return false;
        return !(holder != null ? !holder.equals(card.holder) : card.holder != null);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals using the usual multiplier 31, so equal cards always
        // get equal hash codes.
        int result = cardNumber != null ? cardNumber.hashCode() : 0;
        result = 31 * result + (holder != null ? holder.hashCode() : 0);
        result = 31 * result + expiresMonth;
        result = 31 * result + expiresYear;
        result = 31 * result + (cvc != null ? cvc.hashCode() : 0);
        result = 31 * result + (defaultCard ? 1 : 0);
        return result;
    }
}
