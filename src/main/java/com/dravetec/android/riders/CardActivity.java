/*
 * Lets the user add a payment card or edit a stored one, then writes the whole card list back
 * through UserStorage. When the launching intent carries an int extra "card", that index into
 * storage.getCards() picks the card to edit, and its fields are prefilled; otherwise a new card is
 * appended. The OK handler requires all four fields and a number that passes a Luhn checksum. It
 * then rebuilds the list so that at most one card is default, and the first card becomes default
 * if none is. Expiry sits in the field as month/two-digit-year and becomes a four-digit year on
 * save.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.dravetec.android.riders.storage.Card;
import com.dravetec.android.riders.storage.UserStorage;
import com.dravetec.android.riders.text.CardExpiresFormatWatcher;
import com.dravetec.android.riders.text.FourDigitCardFormatWatcher;

import java.util.ArrayList;
import java.util.List;

public class CardActivity extends Activity{
    private static final int MY_SCAN_REQUEST_CODE = 1;

    EditText cardNumber;
    EditText owner;
    EditText expires;
    EditText cvc;

    private DatePickerDialog dpd;

    /**
     * State of the default-card toggle; false for a new card, and overwritten from the stored card
     * in edit mode.
     */
    boolean defaultCard = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_layout);

        cardNumber = (EditText) findViewById(R.id.cardnumber);
        owner = (EditText) findViewById(R.id.cardowner);
        expires = (EditText) findViewById(R.id.expires);
        cvc = (EditText) findViewById(R.id.cvc);


        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.expires).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CardActivity.this);
                builder.setTitle("Действительна до");

                View view = getLayoutInflater().inflate(R.layout.expires_dialog, null);
                final NumberPicker monthPicker = (NumberPicker) view.findViewById(R.id.monthPicker);
                // Months run 1 to 12 and years 2016 to 2030, so only those dates can be picked.
                monthPicker.setMinValue(1);
                monthPicker.setMaxValue(12);
                final NumberPicker yearPicker = (NumberPicker) view.findViewById(R.id.yearPicker);
                yearPicker.setMinValue(2016);
                yearPicker.setMaxValue(2030);
                builder.setView(view);

                builder.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes month/yy without zero padding, so March 2025 becomes "3/25"; the
                        // save step splits on "/" and adds 2000 back.
                        expires.setText(monthPicker.getValue()+"/"+(yearPicker.getValue()-2000));
                    }
                });

                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        findViewById(R.id.recognize).setVisibility(View.GONE);

        final ImageView checkImage = (ImageView) findViewById(R.id.checkImage);

        findViewById(R.id.defaultCardWrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, and the check icon is switched to match.
                defaultCard = !defaultCard;
                if(defaultCard){
                    checkImage.setImageResource(R.drawable.default_card_on);
                } else{
                    checkImage.setImageResource(R.drawable.default_card_off);
                }

            }
        });



        cardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());
        expires.addTextChangedListener(new CardExpiresFormatWatcher());


        final UserStorage storage = UserStorage.getInstance(this);
        // The presence of the extra, not its value, decides edit mode, since 0 is both a valid row
        // and the fallback when the extra is missing.
        final boolean editMode = getIntent().hasExtra("card");
        int rowNumber = getIntent().getIntExtra("card", 0);

        if(editMode){
            Card card = storage.getCards().get(rowNumber);
            defaultCard = card.defaultCard;
            if(defaultCard){
                checkImage.setImageResource(R.drawable.default_card_on);
            } else{
                checkImage.setImageResource(R.drawable.default_card_off);
            }

            owner.setText(card.holder);
            cardNumber.setText(card.cardNumber);
            // The stored year has four digits, so substring(2) keeps the last two: month 3 and
            // year 2025 show as "3/25", the same format the dialog writes.
            expires.setText(card.expiresMonth+"/"+String.valueOf(card.expiresYear).substring(2));
        }

        // Copied into a final local so the anonymous click listener can read it.
        final int cardNumberPos = rowNumber;

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //validate

                if(isEditTextEmpty(cardNumber) || isEditTextEmpty(expires) || isEditTextEmpty(cvc) || isEditTextEmpty(owner)){
                    Toast.makeText(CardActivity.this, "Все поля обязательны для заполнения", Toast.LENGTH_LONG).show();
                    return;
                }

                // Spaces added by the four-digit formatter are stripped before the checksum.
                String numberCard = cardNumber.getText().toString().replace(" ", "");
                if(isValidCardNumber(numberCard)){

                    // Works on a new list, so storage is replaced only by the setCards call at the
                    // end.
                    List<Card> cards = new ArrayList<Card>(storage.getCards());

                    // Marking this card as default first clears the flag on every other card,
                    // keeping at most one default.
                    if(defaultCard){
                        for(Card card: cards){
                            card.defaultCard = false;
                        }
                    }

                    Card card;

                    if(editMode){
                        // In edit mode the card at the launch index is updated within the list and
                        // is not added again.
                        card = cards.get(cardNumberPos);
                    }else{
                        card = new Card();
                    }

                    card.defaultCard = defaultCard;
                    card.cardNumber = cardNumber.getText().toString().replace(" ", "");
                    card.holder = owner.getText().toString();
                    card.cvc = cvc.getText().toString();
                    // Parsing expects month/yy: "3/25" gives month 3 and year 2025; text without a
                    // slash or with non-numeric parts throws here.
                    String[] expiresParts = expires.getText().toString().split("/");
                    card.expiresMonth = Integer.valueOf(expiresParts[0]);
                    card.expiresYear = (2000+ Integer.valueOf(expiresParts[1]));

                    if(!editMode){
                        cards.add(card);
                    }

                    //if there is no default - set first as default
                    boolean hasDefault = false;
                    for(Card c: cards){
                        if(c.defaultCard){
                            hasDefault = true;
                            break;
                        }
                    }

                    // Ensures a default exists, e.g. a first card saved with the toggle off still
                    // becomes default; the list is never empty here because it holds the edited or
                    // new card.
                    if(!hasDefault){
                        cards.get(0).defaultCard = true;
                    }

                    // Persists the full list and closes the screen; CardsActivity rebuilds its
                    // rows in onResume.
                    storage.setCards(cards);

                    finish();
                }else{
                    Toast.makeText(CardActivity.this, "Неправильный номер карты", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    final boolean isEditTextEmpty(EditText et)
    {
        // Input made only of whitespace counts as empty.
        return et.getText().toString().trim().isEmpty();
    }

    /**
     * Luhn check: walking from the rightmost digit, every second digit is doubled and its digits
     * summed, and the total must be a non-zero multiple of ten. For "18", 8 is kept and 1 doubles
     * to 2, total 10, so it passes. Non-digits are stripped first, and any exception gives false.
     */
    public boolean isValidCardNumber(String ccNumber){


        try{
            int sum = 0;
            ccNumber = ccNumber.replaceAll("\\D", "");
            for (int i = ccNumber.length() - 1; i >= 0; i--)
            {
                char ccDigit = ccNumber.charAt(i);
                // (length - i) is 1 for the rightmost digit, so even values select the second,
                // fourth and later digits from the right.
                if ((ccNumber.length() - i )%2==0)//DOUBLING EVERY SECOND DIGIT FROM THE RIGHT
                {
                    int doubledDigit = Character.getNumericValue(ccDigit) * 2;
                    // The digit sum of a doubled value from 0 to 18 equals the value mod 9, except
                    // that 18 gives 9: 7 doubles to 14, 14 % 9 = 5 = 1 + 4, and 9 doubles to 18,
                    // which maps to 9.
                    int sumDigits = ((doubledDigit % 9 == 0 && doubledDigit != 0) ? 9 : (doubledDigit % 9));
                    sum = sum + sumDigits; //ADDING DIGITS
                }
                else
                {
                    sum = sum + Character.getNumericValue(ccDigit); //ADDING DIGITS
                }

            }
            // The non-zero test rejects empty or all-zero input, whose sum of 0 would otherwise
            // count as a multiple of ten.
            if((sum != 0) && (sum % 10 == 0)){
                return true;
            }
            return false;
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
