/*
 * Holds a nullable creation date shared by notification events, set only from within the package.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Date;

abstract class NotificationEvent {
	private Date createdAt;

	void setCreatedAt(@Nullable Date createdAt) {
		this.createdAt = createdAt;
	}

	@Keep @Nullable
	public Date getCreatedAt() {
		return createdAt;
	}
}
