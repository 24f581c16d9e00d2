/*
 * Lists the stored cards, each row showing the last four digits, a brand logo and a badge if it is
 * the default. Rows are rebuilt from UserStorage in onResume, so changes made in CardActivity,
 * opened by the add button, appear on return. Deleting a card or tapping one to make it default
 * updates both storage and the badges on the shown rows.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravetec.android.riders.helper.SecurityHelper;
import com.dravetec.android.riders.storage.Card;
import com.dravetec.android.riders.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;

public class CardsActivity extends Activity{


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cards_layout);


        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.addcard).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startActivity(new Intent(CardsActivity.this, CardActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        final UserStorage storage = UserStorage.getInstance(this);
        final ViewGroup wrapper = (ViewGroup) findViewById(R.id.cardsWrapper);
        // Clears the rows from the previous resume so cards are not listed twice.
        wrapper.removeAllViews();

        if(storage.getCards() != null) {
            for (final Card card : storage.getCards()) {
                // The last-four text needs cardNumber to have at least four characters.
                final View cardView = this.getLayoutInflater().inflate(R.layout.card_item, null);

                ((TextView) cardView.findViewById(R.id.last4digits)).setText(card.cardNumber.substring(card.cardNumber.length() - 4));

                if (!card.defaultCard) {
                    cardView.findViewById(R.id.defaultImageView).setVisibility(View.GONE);
                }
                ((ImageView) cardView.findViewById(R.id.cardIcon)).setImageResource(SecurityHelper.getCardLogoRescource(card.cardNumber));
                cardView.findViewById(R.id.trashBtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed before the default is reassigned, so child 0 then
                        // matches cards.get(0), since rows were added in storage order.
                        wrapper.removeView(cardView);
                        List<Card> cards = new ArrayList<Card>(storage.getCards());
                        cards.remove(card);
                        // If the deleted card was the default and others remain, the first
                        // remaining card takes the flag and its badge is shown.
                        if(card.equals(storage.getDefaultCard()) && cards.size()!=0){
                            cards.get(0).defaultCard = true;
                            wrapper.getChildAt(0).findViewById(R.id.defaultImageView).setVisibility(View.VISIBLE);
                        }
                        storage.setCards(cards);
                    }
                });

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears every flag, sets this card's, then writes the same list back so
                        // the choice is saved.
                        for (Card c : storage.getCards()) {
                            c.defaultCard = false;
                        }

                        card.defaultCard = true;
                        storage.setCards(storage.getCards());

                        // Hides every badge so that only the tapped row's badge is shown next.
                        for (int i = 0; i < wrapper.getChildCount(); i++) {
                            View child = wrapper.getChildAt(i);
                            child.findViewById(R.id.defaultImageView).setVisibility(View.GONE);
                        }

                        cardView.findViewById(R.id.defaultImageView).setVisibility(View.VISIBLE);
                    }
                });

                wrapper.addView(cardView);
            }
        }
    }
}
