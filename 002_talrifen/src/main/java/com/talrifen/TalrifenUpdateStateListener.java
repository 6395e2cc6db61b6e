package com.talrifen;

import java.util.EventListener;

public interface TalrifenUpdateStateListener extends EventListener {
	void update(TalrifenUpdateStateEvent evt);
}
