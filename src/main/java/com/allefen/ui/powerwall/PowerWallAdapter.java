/*
 * Holds a fixed list of card views, built once in the constructor, and hands each view to the
 * RecyclerView as its own holder. Because getItemViewType returns the position, onCreateViewHolder
 * uses the view type as an index into cards. onBindViewHolder has nothing to do, since each view
 * already carries its content. handleImpression reports each position once through the impressions
 * set, and getCardIndex finds a card by class name.
 */
package com.allefen.ui.powerwall;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.config.AppContext;
import com.allefen.data.WeatherKeys;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.util.AppFlags;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The power wall's cards feed: the settings card first when it was asked for, then the forecast
 * when the weather's details are known. Each card is its own view type.
 */
public class PowerWallAdapter extends RecyclerView.Adapter<PowerWallAdapter.CardHolder> {

    static class CardHolder extends RecyclerView.ViewHolder {
        CardHolder(View card) {
            super(card);
        }
    }

    private final List<View> cards = new ArrayList<>();
    private final Set<Integer> impressions = new HashSet<>();

    public PowerWallAdapter(Context context, PowerWall powerWall) {
        if (AppFlags.launchSettingsDirectly) {
            // The flag is cleared as it is read, so the settings card appears only in the first
            // feed built after the flag is set.
            AppFlags.launchSettingsDirectly = false;
            cards.add(new SettingsCard(context, powerWall));
        }
        String details = AppContext.get(WeatherKeys.WEATHER_DETAILS);
        // Null or empty details leave the forecast card out.
        if (details != null && !details.isEmpty()) {
            cards.add(forecastCard(context, details));
        }
    }

    private static View forecastCard(Context context, String details) {
        StringBuilder text = new StringBuilder("Forecast");
        // Details must be a JSON array of objects holding day, high and low. For example,
        // {"day":"Mon","high":21,"low":12} adds the line "Mon  21° / 12°". Any other shape or a
        // missing field throws out of the constructor.
        for (JsonElement day : JsonParser.parseString(details).getAsJsonArray()) {
            JsonObject d = day.getAsJsonObject();
            text.append('\n').append(d.get("day").getAsString()).append("  ")
                    .append(d.get("high").getAsInt()).append("\u00b0 / ").append(d.get("low").getAsInt()).append('\u00b0');
        }
        TextView card = new TextView(context);
        card.setText(text);
        card.setTextColor(0xFFFFFFFF);
        card.setBackgroundColor(0xCC1E3A5F);
        card.setPadding(32, 24, 32, 24);
        return card;
    }

    /** The position of the card of this class, or -1. */
    public int getCardIndex(String cardClassName) {
        for (int i = 0; i < cards.size(); i++) {
            // Matches the full class name, so the forecast card is found as
            // android.widget.TextView and the settings card by its own class.
            if (cards.get(i).getClass().getName().equals(cardClassName)) {
                return i;
            }
        }
        return -1;
    }

    /** Reports a card as seen, once per feed. */
    public void handleImpression(int position) {
        // Set.add returns false for a position already reported, which limits each position to one
        // event for this adapter's life.
        if (position >= 0 && position < cards.size() && impressions.add(position)) {
            new KinesisEvent().setContextId(PowerWall.getPWContextId()).setEventId(859)
                    .setType(PowerWall.OverlayInsightParams.Type.Card.toString())
                    .setName(cards.get(position).getClass().getSimpleName())
                    .setAction(PowerWall.OverlayInsightParams.Action.Visible.toString()).send();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = cards.get(viewType);
        // The views are created without a parent, so they are given params here that fill the
        // list's width and wrap their height.
        card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CardHolder(card);
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }
}
