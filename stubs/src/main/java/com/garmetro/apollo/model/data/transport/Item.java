// Stand-in for the analysis platform's data model API: a chart item with its cards.
package com.garmetro.apollo.model.data.transport;

import java.util.ArrayList;
import java.util.List;

public class Item extends Card {
    private final List<Card> cards = new ArrayList<Card>();

    public List<Card> getCards() {
        return cards;
    }
}
