/*
 * Builds an image URL for each exercise of a training plan and passes it to an
 * ImageLoaderExeImages, with one image button as the target for all of them. All the work starts
 * in the constructor. It sets the fields, creates the loader with the first exercise, then runs
 * getImagesOfExercises at once. The folder in each URL is picked from the runtime simple class
 * name of the exercise.
 */
package com.syrevan.PointFit.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.SubPlanoTreino;

public class LazyAdapterExeImages {

	private Activity activity;

	private LayoutInflater inflater = null;

	public ImageLoaderExeImages imageLoader;

	public ImageButton bt_imagemExercicio;

	private ListaPlanoTreino planoTreino;

	private SubPlanoTreino firstExercise;

	public LazyAdapterExeImages(Activity a, ListaPlanoTreino planoTreino, ImageButton bt_imagemExercicio, SubPlanoTreino exercicio) {
		this.firstExercise = exercicio;
		this.planoTreino = planoTreino;
		activity = a;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoaderExeImages(activity.getApplicationContext(), firstExercise);
		this.bt_imagemExercicio = bt_imagemExercicio;

		// Must stay last, because the loop reads planoTreino, imageLoader and bt_imagemExercicio,
		// which are all assigned above.
		this.getImagesOfExercises();
	}


	public void getImagesOfExercises() {
		String idExercise;

		// The url is reset for every exercise, and an exercise of an unlisted type is not displayed.
		String url = "";

		// Percorrer o plano e carregar as imagens de todos os exercicios
		int numberOfExercises = this.planoTreino.receberTamanho();
		// Indexes run from 0 to receberTamanho() - 1. An index that yields a null exercise is
		// skipped.
		for(int i=0; i<numberOfExercises; i++)
		{
			SubPlanoTreino exe = this.planoTreino.receberExercicioPorId(i);
			if(exe != null)
			{
				// The match is on the simple class name, ignoring case, so a subclass with any
				// other name gets no URL. For example, a CardioFitness with id 12 maps to the
				// cardioFitness folder as 12.png.
				String className = exe.getClass().getSimpleName();
				idExercise = exe.getIdExercicio();
				url = "";

				// exercicios Musculação
				if(className.equalsIgnoreCase("Musculacao"))
				{
					url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/musculacao/"+idExercise+".png";
				}
				// exercicios Funcionais
				else if(className.equalsIgnoreCase("TreinoFuncional"))
				{
					url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/treinoFuncional/"+idExercise+".png";
				}
				// exercicios de cardio fitness
				else if(className.equalsIgnoreCase("CardioFitness"))
				{
					url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/cardioFitness/"+idExercise+".png";
				}
				// alongamentos
				else if(className.equalsIgnoreCase("Alongamentos"))
				{
					url = "https://s3.amazonaws.com/VirtualGYM/images/PointFit/exercises/alongamentos/"+idExercise+".png";
				}
				// TODO falta Aulas, arranjar método certo
				if(!url.isEmpty())
				{
					// Every call targets the same bt_imagemExercicio, so that button gets one
					// request per exercise that has a URL.
					this.imageLoader.DisplayImage(url, exe, bt_imagemExercicio);
				}
			}
		}
	}
}
