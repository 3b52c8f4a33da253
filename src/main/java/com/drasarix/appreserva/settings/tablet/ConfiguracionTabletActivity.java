package com.drasarix.appreserva.settings.tablet;

import com.drasarix.appreserva.settings.ConfiguracionActivity;

/**
 * Settings screen of the tablet version, opened from the tablet screen's options panel: the same
 * entries and results as ConfiguracionActivity (nothing on this screen starts a sync).
 */
public class ConfiguracionTabletActivity extends ConfiguracionActivity {
}
