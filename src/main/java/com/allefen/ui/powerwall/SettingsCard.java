/*
 * Builds a vertical card in code: a title, one switch per boolean setting, and a More options
 * link. Each switch starts from the stored value of its key, writes every change back to
 * AppContext, and sends an insight event with the switch's name and On or Off. Only the personal
 * photos switch is given the power wall, so only that switch refreshes the menu when it changes.
 * More options refreshes the menu and then shows the power wall's not_interested_layout.
 */
package com.allefen.ui.powerwall;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.remo.config.TypedKey;
import com.allefen.ui.R;

/**
 * The power wall's settings card: switches for what the power wall reads (the power wall itself,
 * personal photos, the horoscope card), and the way to its menu (mute, turn off, photos).
 */
public class SettingsCard extends LinearLayout {

    public SettingsCard(Context context, final PowerWall powerWall) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(32, 24, 32, 24);
        setBackgroundColor(0xCC1E3A5F);
        TextView title = new TextView(context);
        title.setText("Power wall settings");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        addView(title);
        addSwitch(context, "Power wall", ConfigKey.POWERWALL_OPT_OUT, null);
        addSwitch(context, "Personal photos", ConfigKey.PERSONAL_BG_ENABLED, powerWall);
        addSwitch(context, "Horoscope", ConfigKey.HOROSCOPE_ENABLED, null);
        TextView more = new TextView(context);
        more.setText("More options");
        more.setTextColor(0xFFFFD54F);
        more.setPadding(0, 24, 0, 0);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                powerWall.updateMenuForBg();
                // The menu is updated before the layout is made visible, so it opens with entries
                // that match the current settings.
                powerWall.findViewById(R.id.not_interested_layout).setVisibility(VISIBLE);
            }
        });
        addView(more);
    }

    private void addSwitch(Context context, final String name, final TypedKey<Boolean> key, final PowerWall powerWall) {
        Switch toggle = new Switch(context);
        toggle.setText(name);
        toggle.setTextColor(0xFFFFFFFF);
        toggle.setChecked(AppContext.get(key));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                // The value is stored before the event is sent and the menu refreshed, so
                // updateMenuForBg already reads the new setting.
                AppContext.put(key, on);
                new KinesisEvent().setContextId(PowerWall.getPWContextId()).setEventId(859)
                        .setType(PowerWall.OverlayInsightParams.Type.Settings.toString()).setName(name)
                        .setAction(on ? PowerWall.OverlayInsightParams.Action.On.toString()
                                : PowerWall.OverlayInsightParams.Action.Off.toString()).send();
                if (powerWall != null) {
                    powerWall.updateMenuForBg();
                }
            }
        });
        addView(toggle);
    }
}
