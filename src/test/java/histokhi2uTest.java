/*
 * Tests build the histokhi2u applet in a Frame on the AWT event thread and drive its control panel
 * C by setting text fields and firing ActionEvents. They then repaint canvas D and check that its
 * histogram matches the number of data values in [min,max). The lance helper must run before the
 * other helpers, because it creates and starts the applet that they read. The static normal, khi2
 * and Fisher functions are checked directly against standard table values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class histokhi2uTest {

	Frame fenetre;
	histokhi2u applet;

	// chaque test se deroule dans le fil AWT, ou le programme peint et recoit les clics
	private static void dansAWT(Runnable r) throws Throwable {
		// invokeAndWait wraps anything thrown inside the Runnable, including a failed assert, in
		// InvocationTargetException, so the cause is rethrown to let JUnit report the real
		// failure.
		try { EventQueue.invokeAndWait(r); } catch(InvocationTargetException x){ throw x.getCause(); }
	}
	// l'applet comme main la joint : init(), dans un Frame de 550x400, ici rendu affichable par pack()
	private void lance(AppletStub hote){
		applet=new histokhi2u();
		// A stub is set only when a host is given, so that getParameter answers from a map in
		// parametresDeLHote.
		if(hote!=null) applet.setStub(hote);
		applet.init(); applet.start();
		fenetre=new Frame("histokhi2u"); fenetre.add(applet); fenetre.pack(); fenetre.setSize(550,400); fenetre.validate();
	}
	/**
	 * Painting D is what fills the histogram, and the tests expect the counts to stay at zero
	 * after ok until this runs.
	 */
	private void peint(){ applet.D.paint(applet.D.getGraphics()); }
	private void clic(Object bouton){ applet.C.actionPerformed(new ActionEvent(bouton,ActionEvent.ACTION_PERFORMED,"")); }
	private int compte(){ int n=0; for(int i=0;i<applet.D.nclasses;i++) n+=applet.D.histogramme[i]; return n; }
	/**
	 * The interval is half-open, like the labels "[0.0;5.0[", so a value equal to max is never
	 * counted.
	 */
	private int dedans(){ int n=0; for(double x:applet.D.don.valeurs) if(x>=applet.D.min&&x<applet.D.max) n++; return n; }

	@After
	public void ferme(){ if(fenetre!=null) fenetre.dispose(); }

	@Test
	public void demarrageCompteEtRemplitLaTable() throws Throwable {
		dansAWT(() -> {
			lance(null);
			peint();
			assertEquals(dedans(),compte());
			applet.T.paint(applet.T.getGraphics()); // la table, que le canevas a marquee a refaire
			String[] lignes=applet.T.ta.getText().split("\n");
			String[] classes=lignes[0].split("\t"), nombres=lignes[1].split("\t");
			assertEquals(10,classes.length);
			assertEquals("[0.0;5.0[",classes[0]);
			assertEquals("[45.0;50.0[",classes[9]);
			for(int i=0;i<10;i++) assertEquals(applet.D.histogramme[i],Integer.parseInt(nombres[i]));
		});
	}

	@Test
	public void okPrendClassesEtMax() throws Throwable {
		dansAWT(() -> {
			lance(null);
			peint();
			applet.C.tnclasses.setText("20"); applet.C.tmax.setText("30");
			clic(applet.C.ok);
			assertEquals(20,applet.D.nclasses); assertEquals(30.,applet.D.max,0.);
			// After ok changes the classes, the histogram is expected to be emptied until the next
			// paint.
			assertEquals(0,compte());
			peint();
			assertEquals(dedans(),compte());
			// Unparsable input must leave the previous settings in place, and the fields are
			// rewritten from the stored values, giving "30.0" for the double max.
			applet.C.tnclasses.setText("a"); applet.C.tmax.setText("b");
			clic(applet.C.ok);
			assertEquals(20,applet.D.nclasses); assertEquals(30.,applet.D.max,0.);
			assertEquals("20",applet.C.tnclasses.getText()); assertEquals("30.0",applet.C.tmax.getText());
			// Out-of-range input is expected to be raised to the smallest allowed values, 1 class
			// and a max of 1.0.
			applet.C.tnclasses.setText("0"); applet.C.tmax.setText("0.5");
			clic(applet.C.ok);
			assertEquals("1",applet.C.tnclasses.getText()); assertEquals("1.0",applet.C.tmax.getText());
		});
	}

	@Test
	public void nouvelleSimulation() throws Throwable {
		dansAWT(() -> {
			lance(null);
			histokhi2u.donnees avant=applet.D.don;
			applet.C.tnvaleurs.setText("50"); applet.C.tnval.setText("4"); applet.C.tnch.setText("2");
			clic(applet.C.nv);
			assertTrue(applet.D.don!=avant);
			assertEquals(50,applet.D.don.valeurs.length);
			// With nval 4 and nch 2, the test accepts only 0, 1 or 4 as drawn values.
			for(double x:applet.D.don.valeurs) assertTrue(x==0||x==1||x==4);
			peint(); // des valeurs egales a min
			assertEquals(dedans(),compte());
			// An nch of 1 is expected to be refused, keeping 2 in both the field and D.
			applet.C.tnch.setText("1");
			clic(applet.C.nv);
			assertEquals(2,applet.D.nch); assertEquals("2",applet.C.tnch.getText());
		});
	}

	@Test
	public void valeursSurLesBornesDesClasses() throws Throwable {
		dansAWT(() -> {
			lance(null);
			// With 10 classes of width 5, 5.0 goes to the second class and 49.99 to the last, and
			// 50.0 equals max and is dropped, so 4 values are counted.
			applet.D.don.valeurs=new double[]{0.0,5.0,7.5,49.99,50.0};
			peint();
			assertEquals(1,applet.D.histogramme[0]);
			assertEquals(2,applet.D.histogramme[1]);
			assertEquals(1,applet.D.histogramme[9]);
			assertEquals(4,compte());
		});
	}

	@Test
	public void parametresDeLHote() throws Throwable {
		// The test expects "abc" to fall back to 100 values, nval 0 to be raised to 1, min -3 to
		// become 0, and the absent nch to default to 10.
		Map<String,String> p=Map.of("nclasses","20","max","30","nvaleurs","abc","nval","0","min","-3");
		dansAWT(() -> lance(new AppletStub(){
			public boolean isActive(){ return true; }
			public URL getDocumentBase(){ return null; }
			public URL getCodeBase(){ return null; }
			public String getParameter(String nom){ return p.get(nom); }
			public AppletContext getAppletContext(){ return null; }
			public void appletResize(int l,int h){}
		}));
		assertEquals(20,applet.D.nclasses); assertEquals(30.,applet.D.max,0.);
		assertEquals(100,applet.D.nvaleurs); assertEquals(10,applet.D.nch);
		assertEquals(1,applet.D.nval); assertEquals(0.,applet.D.min,0.);
	}

	@Test
	public void loisNormaleKhi2EtFisher(){
		assertEquals(0.5,histokhi2u.normal(0),1e-9);
		assertEquals(0.975,histokhi2u.normal(1.96),0.01);
		assertEquals(0.1587,histokhi2u.normal(-1),0.01);
		assertEquals(0.95,histokhi2u.fkhi2(3.841,1),0.01);
		assertEquals(0.05,histokhi2u.fkhi2(3.940,10),0.01);
		assertEquals(0.95,histokhi2u.fisher(10.128,1,3),0.01);
		assertEquals(0.05,histokhi2u.fisher(0.1047,3,2),0.01);
		assertEquals(0.,histokhi2u.fisher(0.,5,3),0.);
	}

	@Test
	public void probaEntreDeuxBornes() throws Throwable {
		dansAWT(() -> lance(null)); // nch 10 : khi2 a 9 degres de liberte
		// 3.325 and 16.919 are the 5% and 95% points of khi2 with 9 degrees, so 0.90 lies between
		// them, and reversed bounds are expected to give 0.
		assertEquals(0.90,applet.D.don.proba(3.325,16.919),0.01);
		assertEquals(0.,applet.D.don.proba(16.919,3.325),0.);
		// With 49 degrees the mean is 49, so intervals under 15 carry almost no probability.
		dansAWT(() -> { applet.C.tnch.setText("50"); clic(applet.C.nv); }); // 49 degres : bornes bien sous la moyenne
		assertEquals(0.,applet.D.don.proba(0.,5.),1e-4);
		assertEquals(0.,applet.D.don.proba(10.,15.),1e-4);
	}
}
