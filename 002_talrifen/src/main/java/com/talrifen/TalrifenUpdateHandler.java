package com.talrifen;

import java.util.List;

public interface TalrifenUpdateHandler {
	void setTimeout(int timeout);

	List<TalrifenUpdateResource> sync(String updateURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException;

	List<TalrifenUpdateResource> syncFromAsset(String bootstrapURL, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException;

	List<TalrifenUpdateResource> syncFromLocal(String localBootstrapPath, List<TalrifenUpdateResource> resources) throws TalrifenUpdateException;

	boolean download(TalrifenUpdateResource resource, String path) throws TalrifenUpdateException;

	void success(TalrifenUpdateResource resource) throws TalrifenUpdateException;
}
